/*
 * ViewFlipper-based screen that stores injected header, operation-bar, map and filter
 * collaborators and hosts child pages that PageTransitions moves between. setup2 hides four
 * operation-bar elements and then calls PageTransitions on the current page. release resets the
 * page animations. The lifecycle overrides only delegate to ViewFlipper, so no broadcast receivers
 * are tied to attach or detach here. setOperationView must be called before setup2, which
 * dereferences operationView without a null check.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

public final class ActivityViewFlipper extends ViewFlipper implements ScreenController {

    public MapController mapController;
    public SlidePanel slideView;
    public FunctionView functionView;
    public OperationView operationView;
    public TitleEditView titleEditView;
    public int indicatorHeight;
    public TypeSelectorController filterController;
    public ImportButtonHelper importButtonController;

    public ActivityViewFlipper(final Context context) {
        super(context);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final void release() {
        // Clears the transition animations PageTransitions set on this flipper when the screen is
        // released.
        PageTransitions.resetPageAnimations(this);
    }

    @Override
    public final void onMove(final Direction direction) {
    }

    @Override
    public final void onPageEvent(final Object object) {
    }

    @Override
    public final void refresh(final Object object) {
    }

    @Override
    public final void setup2() {
        View textLabel = operationView.getLeftTextView();
        operationView.getLeftCaption();
        View rightCaption = operationView.getRightCaption();
        operationView.getLeftButton();
        View rightButton = operationView.getRightButton();
        View centerButton = operationView.getCenterButton();
        // View.INVISIBLE rather than GONE keeps the bar's layout unchanged while hiding the left
        // text, right caption, right button and center button.
        int visibility = View.INVISIBLE;
        textLabel.setVisibility(visibility);
        rightCaption.setVisibility(visibility);
        rightButton.setVisibility(visibility);
        centerButton.setVisibility(visibility);

        // Runs only after the operation bar has been reset.
        PageTransitions.callCurrentPage(this);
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

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    public void setMapController(MapController mapController) {
        this.mapController = mapController;
    }

    public void setOperationView(OperationView operationView) {
        this.operationView = operationView;
    }

    public void setSlideView(SlidePanel slideView) {
        this.slideView = slideView;
    }

    public void setTitleEditView(TitleEditView titleEditView) {
        this.titleEditView = titleEditView;
    }
}
