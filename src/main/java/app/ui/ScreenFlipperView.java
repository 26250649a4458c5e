/*
 * ViewFlipper acting as a ScreenController page. Sibling views and controllers are injected
 * through public setters and fields. setup2 and release delegate to PageTransitions, and refresh,
 * onPageEvent and onMove do nothing. While attached to a window, the view's receiver is registered
 * with the local broadcast manager for ACTION_FILES_CHANGED, the action that
 * ImportButtonHelper.notifyFilesChanged sends.
 */
package app.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.IntentFilter;
import android.widget.ViewFlipper;

import app.broadcast.AndroidCompatHelper;
import app.trip2.TripManager;
import app.cycling.callback.DispatchReceiver;

public final class ScreenFlipperView extends ViewFlipper implements ScreenController {

    public SlidePanel slideView;
    public int indicatorHeight;
    public FunctionView functionView;
    public OperationView operationView;
    public ImportButtonHelper importButtonController;
    public FileListView eventHandler;
    public MapController mapController;
    public TypeSelectorController filterController;
    public TripManager store;
    public TitleEditView titleEditView;

    public void setFilterController(TypeSelectorController value) {
        filterController = value;
    }
    public void setIndicatorHeight(int value) {
        indicatorHeight = value;
    }
    public void setFunctionView(FunctionView value) {
        functionView = value;
    }
    public void setMapController(MapController value) {
        mapController = value;
    }
    public void setImportButtonController(ImportButtonHelper value) {
        importButtonController = value;
    }
    public void setOperationView(OperationView value) {
        operationView = value;
    }
    public void setSlideView(SlidePanel value) {
        slideView = value;
    }
    public void setTitleEditView(TitleEditView titleEditView) {
        this.titleEditView = titleEditView;
    }

    @Override
    public void refresh(Object value) {
    }

    @Override
    public void onPageEvent(Object event) {
    }

    public ScreenFlipperView(Context context) {
        super(context);
    }

    /**
     * Registered at attach and unregistered at detach. Nothing in this class assigns it, so
     * outside code must set it before the view is attached.
     */
    public DispatchReceiver receiver;
    @Override
    public void setup2() {
        PageTransitions.callCurrentPage(this);
    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void release() {
        PageTransitions.resetPageAnimations(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // ブロードキャストレシーバーを登録する
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FILES_CHANGED");
        LocalBroadcastManager local = AndroidCompatHelper.getLocalBroadcaster(getContext());
        // Only ACTION_FILES_CHANGED is filtered, so the ACTION_LISTITEM_UPDATE and
        // ACTION_RESET_VIEW broadcasts do not reach this receiver.
        local.registerReceiver(receiver, filter);
    }

    @Override
    public void onDetachedFromWindow() {
        // The receiver is unregistered before the superclass detach runs, which mirrors the
        // registration after super in onAttachedToWindow.
        AndroidCompatHelper.getLocalBroadcaster(getContext()).unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }


}
