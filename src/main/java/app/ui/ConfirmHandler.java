package app.ui;

public final class ConfirmHandler implements ValueListener2, DismissListener2 {
    public final int kind;
    public final AltitudePresetView owner;

    public ConfirmHandler(AltitudePresetView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSelected(int choice) {
        AltitudePresetView altitudePresetView = this.owner;
        // Choice 0 reopens the dialog directly. Otherwise the save error is shown first, and its
        // kind 1 handler reopens the dialog on dismissal.
        if (choice == 0) {
            altitudePresetView.showDialog();
            return;
        }
        ConfirmHandler handler = new ConfirmHandler(altitudePresetView, 1);
        altitudePresetView.presetPicker.showSaveError(handler);
    }

    @Override
    public void onDismiss() {
        // Every kind ends in showDialog.
        switch (this.kind) {
            case 1:
                this.owner.showDialog();
                return;
            default:
                this.owner.showDialog();
                return;
        }
    }
}
