/*
 * A page flipper that holds shared collaborators handed in by setters: the operation view, slide
 * panel, function view, import button helper and type selector. setup2 passes the flipper to
 * PageTransitions to call its current page, and release has PageTransitions reset its page
 * animations. refresh, onPageEvent and onMove do nothing. The setters for map controller,
 * indicator height and title edit view store nothing, so those values are dropped.
 */
package app.ui;

import android.content.Context;
import android.widget.ViewFlipper;

public final class MainFlipperView extends ViewFlipper implements ScreenController {
    public OperationView operationView;
    public SlidePanel slideView;
    public FunctionView functionView;
    public ImportButtonHelper importButtonController;
    public TypeSelectorController filterController;

    public MainFlipperView(Context context) {
        super(context);
    }

    @Override
    public final void refresh(Object param) {
    }

    @Override
    public final void onPageEvent(Object param) {
    }

    @Override
    public final void setup2() {
        PageTransitions.callCurrentPage(this);
    }

    @Override
    public final void release() {
        PageTransitions.resetPageAnimations(this);
    }

    @Override
    public final void onMove(Direction action) {
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFilterController(TypeSelectorController filterController) {
        this.filterController = filterController;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setImportButtonController(ImportButtonHelper importButtonController) {
        this.importButtonController = importButtonController;
    }

    public void setMapController(MapController mapController) {
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setIndicatorHeight(int height) {
    }

    public void setSlideView(SlidePanel slidePanel) {
        this.slideView = slidePanel;
    }

    public void setTitleEditView(TitleEditView titleEditView) {
    }
}
