/*
 * Sends dialog answers from the auto-lap page back to its AutoLapView. Choosing index 0 returns to
 * the previous page. Any other index shows the connector's save error with a new listener of kind
 * 3, and dismissing it also returns. Every switch case gives the same result for each kind, in
 * both onSelected and onDismiss.
 */
package app.ui;

public final class ConfirmDialogListener implements IndexSelectionListener, ValueListener2, DismissListener2 {
    public final int kind;
    public final AutoLapView autoLapView;

    public ConfirmDialogListener(AutoLapView autoLapView, int i) {
        this.kind = i;
        this.autoLapView = autoLapView;
    }

    @Override // app.ui.IndexSelectionListener
    public void onSelected(int i) {
        int i2 = this.kind;
        AutoLapView autoLapView = this.autoLapView;
        switch (i2) {
            case 1:
                if (i == 0) {
                    autoLapView.goBack();
                    return;
                } else {
                    autoLapView.connector.showSaveError(new ConfirmDialogListener(autoLapView, 3));
                    return;
                }
            default:
                if (i == 0) {
                    autoLapView.goBack();
                    return;
                } else {
                    autoLapView.connector.showSaveError(new ConfirmDialogListener(autoLapView, 3));
                    return;
                }
        }
    }

    @Override // app.ui.DismissListener2
    public void onDismiss() {
        int i = this.kind;
        AutoLapView autoLapView = this.autoLapView;
        switch (i) {
            case 3:
                autoLapView.goBack();
                return;
            default:
                autoLapView.goBack();
                return;
        }
    }
}
