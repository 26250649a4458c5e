/*
 * Shows the home list of recorded activities and drives the shared title bar, operation bar,
 * filter and import controllers while it is the visible flipper page. onPrepare configures those
 * shared views and registers an import-request listener; onStop undoes each of those steps, so the
 * two must stay paired. Tapping a row opens a trip page, the delete button opens a checkbox list
 * of the same files, and an import request opens a waiting list, all by pushing the next page on
 * the parent flipper through a factory. File deletions, confirmed here or announced by a local
 * broadcast while attached, remove the names from the list and refresh the adapter.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.ble.BluetoothSmartPreferences;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.model.AppPreferences;
import com.fenmeno.cycling.model.DataModel;
import com.fenmeno.cycling.type.Device;
import com.fenmeno.cycling.type.TripV3;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.ViewUtils;

public class ActivityListMainHomeView extends ActivityListScrollView {
    private static final String TAG2 = ActivityListMainHomeView.class.getSimpleName();

    /**
     * Main shows the tab bar with a menu button that toggles the slide menu; Sub shows a title bar
     * with a back button to the previous page.
     */
    public enum Method {
        Main,
        Sub,
    }
    public ActivityListMainHomeView(Context context, FragmentManager fragmentManager, DataModel model) {
        super(context);
        method          = Method.Main;
        this.fragmentManager = fragmentManager;
        this.dataModel = model;
        // Only rows that are ActivityItemView react; other row views are ignored.
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (view instanceof ActivityItemView) {
                    ActivityItemView activityItemView = (ActivityItemView)view;
                    final TripV3 item = activityItemView.getTrip();
                    new StringBuilder("time ").append(item.mStartTime);
                    // The factory reports an existing TripBaseView as reusable; otherwise
                    // createView builds one wired to the same shared controllers and views as this
                    // list, typed as an activity and holding the tapped trip.
                    ViewFlipperChild.showNextWithFactory(ViewUtils.findParentFlipper(ActivityListMainHomeView.this), null, new ViewFlipperChild.ChildFactory() {
                        @Override
                        public final boolean isReusable(View view) {
                            return view instanceof TripBaseView;
                        }
                        @Override
                        public final View createView() {
                            TripBaseView view = new TripBaseView(getContext(), fragmentManager, dataModel);
                            view.setMapController(mapController);
                            view.setSlideView(slideView);
                            view.setFunctionView(functionView);
                            view.setOperationView(operationView);
                            view.setTitleEditView(titleEditView);
                            view.setIndicatorHeight(indicatorHeight);
                            view.setType(TripBaseView.Type.Activity);
                            view.setTrip(item);
                            view.initialize();
                            return view;
                        }
                    });
                }
            }
        });
    }

    public void setImportButtonController(ImportButtonController controller) {
        importButtonController = controller;
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
    }

    public void setMapController(MapController controller) {
        mapController = controller;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleEditView(TitleEditView titleEditView) {
        this.titleEditView = titleEditView;
    }

    @Override
    protected final void onSelectionConfirmed(int position) {
        // First pass counts checked rows so the result array can be sized exactly.
        int count = 0;
        for (int i = 0; i < itemCount; ++i) {
            if (checkedStates[i]) {
                ++count;
            }
        }
        String[] deletedFiles = new String[count];
        // Second pass copies checked names in order, e.g. checked states true, false, true over
        // names a, b, c give deleted files a, c.
        for (int i = 0, j = 0; i < itemCount; ++i) {
            if (checkedStates[i]) {
                deletedFiles[j] = displayItems[i];
                ++j;
            }
        }
        removeFiles(deletedFiles);
        final BaseAdapter adapter = (BaseAdapter)getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void onPrepare() {
        // The bar type chosen here must match getFirstPaddingSize, which pads the list top by that
        // type's height.
        if (method == Method.Main) {
            functionView.setType(FunctionView.Type.Tab);
        } else {
            functionView.setType(FunctionView.Type.Title);
        }
        TextView bottomTextView = (TextView)functionView.getTextView();
        // A title set through setTitle replaces the default activity list title.
        if (title != null) {
            functionView.applyTitle(title,false);
        } else {
            functionView.setTitle(R.string.activity_list);
        }
        bottomTextView = functionView.getBottomTextView();
        bottomTextView.setVisibility(View.GONE);
        final Button buttonBack = functionView.getButton();
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // In Main mode the filter is closed before the slide menu is toggled.
                if (method == Method.Main) {
                    filterController.close();
                    slideView.toggle();
                } else {
                    ViewFlipperChild.showPreviousWithOptions(ViewUtils.findParentFlipper(ActivityListMainHomeView.this), null, method != Method.Main, false);
                }
            }
        });
        if (method == Method.Main) {
            buttonBack.setBackgroundResource(ButtonStyles.IconResources.MENU);
        } else {
            buttonBack.setBackgroundResource(ButtonStyles.IconResources.BACK);
        }
        // Activated here and deactivated in onStop, together with the import controller.
        filterController.setActive(true);
        TextView leftTextView = operationView.getLeftTextView();
        TextView leftCaption = operationView.getLeftCaption();
        TextView rightCaption = operationView.getRightCaption();
        Button leftButton = operationView.getLeftButton();
        Button rightButton = operationView.getRightButton();
        Button centerButton = operationView.getCenterButton();
        leftTextView.setVisibility(View.INVISIBLE);
        leftCaption.setVisibility(View.VISIBLE);
        rightCaption.setText(R.string.select_to_delete);
        rightCaption.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(ButtonStyles.IconResources.DELETE);
        rightButton.setVisibility(View.VISIBLE);
        centerButton.setVisibility(View.INVISIBLE);

        int color = getResources().getColor(R.color.semitransparent);
        operationView.setBackgroundColor(color);
        // The delete button opens a checkbox copy of the current file list, reusing an existing
        // ActivityListCheckBoxView if there is one.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ViewFlipperChild.showNextWithFactory(ViewUtils.findParentFlipper(ActivityListMainHomeView.this), null, new ViewFlipperChild.ChildFactory() {
                    @Override
                    public final boolean isReusable(View view) {
                        return view instanceof ActivityListCheckBoxView;
                    }
                    @Override
                    public final View createView() {
                        ActivityListCheckBoxView view = new ActivityListCheckBoxView(getContext(), fragmentManager, dataModel);
                        view.setFunctionView(functionView);
                        view.setOperationView(operationView);
                        view.setType(ActivityListScrollView.Type.CheckBox);
                        view.setImportButtonController(importButtonController);
                        view.setFilterController(filterController);
                        view.setFileList(fileNames, fileCount, true);
                        return view;
                    }
                });
            }
        });

        importButtonController.setActive(true);
        // Waiters are grouped under TAG2 so onStop and onDetachedFromWindow can drop every waiter
        // this page registered.
        final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), TAG2);
        final BroadcastWaiter.Listener listener = new BroadcastWaiter.Listener() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Unregistering first makes the listener fire once per onPrepare.
                waiter.unregister();
                // The device passed to the next page is built from the saved address and the
                // nickname stored for that address.
                Device device = new Device();
                AppPreferences appPreferences = AppPreferences.getInstance();
                device.address = appPreferences.address;
                BluetoothSmartPreferences preferences = BluetoothSmartPreferences.getInstance();
                device.nickName = preferences.getNickName(device.address);
                ViewFlipperChild.showNextWithFactory(ViewUtils.findParentFlipper(ActivityListMainHomeView.this), device, new ViewFlipperChild.ChildFactory() {
                    @Override
                    public final boolean isReusable(View view) {
                        return view instanceof WaitingListView;
                    }
                    @Override
                    public final View createView() {
                        // The waiting list uses the taller title-and-file bar, so its top padding
                        // equals that bar's height.
                        int titleHeight = functionView.getTypeValue(FunctionView.Type.TitleAndCCFile);
                        WaitingListView view = new WaitingListView(getContext(), fragmentManager, dataModel);
                        view.setFunctionViewType(FunctionView.Type.TitleAndCCFile);
                        view.setFirstPaddingSize(titleHeight);
                        view.setWaitingViewPaddingSize(titleHeight);
                        view.setFunctionView(functionView);
                        view.setOperationView(operationView);
                        view.setType(ActivityListScrollView.Type.CheckBox);
                        view.setItemType(ActivityListScrollView.ItemType.Fit);
                        // The waiting list starts empty, with zero entries.
                        view.setFileList(new String[0], 0, false);
                        return view;
                    }
                });
            }
        };

        waiter.addAction(Actions.IMPORT_REQUESTED, listener);
        waiter.register();
    }

    @Override
    protected final void onStop() {
        // Reverses onPrepare: drops the import waiter, clears both button listeners and
        // deactivates the shared controllers.
        BroadcastWaiter.unregisterAll(getContext(), TAG2);
        functionView.getButton().setOnClickListener(null);
        operationView.getRightButton().setOnClickListener(null);
        filterController.setActive(false);
        importButtonController.setActive(false);
    }

    @Override
    protected int getFirstPaddingSize() {
        // Top padding equals the height of the bar type that onPrepare selects for the current
        // method.
        if (method == Method.Main) {
            return functionView.getTypeValue(FunctionView.Type.Tab);
        } else {
            return functionView.getTypeValue(FunctionView.Type.Title);
        }
    }

    @Override
    protected int getLastPaddingSize() {
        // Bottom padding equals the operation bar's current height, so the last rows can scroll
        // clear of it.
        return operationView.getHeight();
    }

    /**
     * Set to Main by the constructor; setMethod should be called before onPrepare to take effect.
     */
    private Method method;

    int indicatorHeight;
    MapController mapController;
    FragmentManager fragmentManager;
    DataModel dataModel;
    private String title;
    TitleEditView titleEditView;
    ImportButtonController importButtonController;

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // The deletion receiver is registered only while attached and removed again in
        // onDetachedFromWindow.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Actions.FILES_DELETED);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(deletedFilesReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow(){
        BroadcastWaiter.unregisterAll(getContext(), TAG2);
        LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(deletedFilesReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Applies deletions announced by local broadcast the same way onSelectionConfirmed does:
     * remove the names, then refresh the adapter.
     */
    private BroadcastReceiver deletedFilesReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Actions.FILES_DELETED)) {
                String[] deletedFiles = intent.getStringArrayExtra("deletedFiles");
                removeFiles(deletedFiles);
                final BaseAdapter adapter = (BaseAdapter)getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    };
}
