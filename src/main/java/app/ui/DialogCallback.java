package app.ui;

/**
 * Callback for a CountdownView. Dismissal steps back with showPrevious, and a selection of index 0
 * does the same, while any other index passes a new type-3 instance of this class to the owner's
 * unitsHolder.showSaveError. Type decides nothing in either method, since every switch branch runs
 * identical code.
 */
public final class DialogCallback implements DismissListener2, IndexSelectionListener, ValueListener2 {
    public final CountdownView owner;
    public final int type;

    public DialogCallback(CountdownView owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        switch (this.type) {
            case 0:
                this.owner.showPrevious();
                return;
            default:
                this.owner.showPrevious();
                return;
        }
    }

    @Override
    public void onSelected(final int index) {
        switch (this.type) {
            case 1:
                if (index == 0) {
                    this.owner.showPrevious();
                } else {
                    CountdownView countdownView = this.owner;
                    // Type 3 lands in the default branches, whose behaviour matches every other
                    // type.
                    DialogCallback unitPicker = new DialogCallback(countdownView, 3);
                    countdownView.unitsHolder.showSaveError(unitPicker);
                }
                break;
            default:
                if (index == 0) {
                    this.owner.showPrevious();
                } else {
                    CountdownView countdownView = this.owner;
                    DialogCallback unitPicker = new DialogCallback(countdownView, 3);
                    countdownView.unitsHolder.showSaveError(unitPicker);
                }
                break;
        }
    }
}
