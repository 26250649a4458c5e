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
        // Choice 0 goes back at once. Otherwise the save error is shown first, and its
        // kind 1 handler goes back on dismissal.
        if (choice == 0) {
            altitudePresetView.goBack();
            return;
        }
        ConfirmHandler handler = new ConfirmHandler(altitudePresetView, 1);
        altitudePresetView.presetPicker.showSaveError(handler);
    }

    @Override
    public void onDismiss() {
        // Every kind ends in goBack.
        switch (this.kind) {
            case 1:
                this.owner.goBack();
                return;
            default:
                this.owner.goBack();
                return;
        }
    }
}
