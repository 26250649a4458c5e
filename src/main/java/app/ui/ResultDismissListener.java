/*
 * Callbacks for DisplaySettingView. A selection of 0 returns to the previous page; any other
 * selection shows the settings store's save error with a new action-1 listener, and dismissing
 * that error also returns.
 */
package app.ui;

import app.core2.ViewUtils;

public final class ResultDismissListener
    implements ValueListener2, DismissListener2
{
    public final DisplaySettingView owner;
    public final int action;

    public ResultDismissListener(DisplaySettingView objFlagPack, int n) {
        action = n;
        owner = objFlagPack;
    }

    @Override
    public void onSelected(int selection) {
        // Only 0 goes straight back; every other value routes through the error dialog first.
        if (selection == 0) {
            PageTransitions.showPreviousPage(
                    ViewUtils.getParentFlipper(owner),
                    null,
                    false,
                    false,
                    false
            );
            return;
        }
        ResultDismissListener dismissListener = new ResultDismissListener(owner, 1);
        owner.settingsStore.showSaveError(dismissListener);
    }

    @Override
    public void onDismiss() {
        // Both actions, and any unknown one, make the same transition to the previous page.
        switch (action) {
        default:
        case 0:
            PageTransitions.showPreviousPage(
                    ViewUtils.getParentFlipper(owner),
                    null,
                    false,
                    false,
                    false
            );
            break;
        case 1:
            PageTransitions.showPreviousPage(
                    ViewUtils.getParentFlipper(owner),
                    null,
                    false,
                    false,
                    false
            );

            break;
        }
    }
}
