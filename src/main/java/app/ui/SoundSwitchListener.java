/*
 * One callback object serves the sound page in several roles, chosen by kind. When toggled it sets
 * the touch, alert or notification bit. When dismissed it closes the page whatever the kind. When
 * an index is selected, 0 closes the page and any other index shows the save error with a kind 5
 * listener, whose dismissal then closes the page.
 */
package app.ui;

import com.fenmeno.cycling.widget.ToggleCallback;

public final class SoundSwitchListener implements ToggleCallback, IndexSelectionListener, ValueListener2, DismissListener2 {

    public final int kind;
    public final SoundSettingView owner;


    public SoundSwitchListener(SoundSettingView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onToggled(boolean isChecked) {
        switch (kind) {
            case 0:
                SoundSettingView.applyTouchSound(this.owner, isChecked);
                break;
            case 1:
                SoundSettingView.applyAlertSound(this.owner, isChecked);
                break;
            default:
                SoundSettingView.applyNotificationSound(this.owner, isChecked);
                break;
        }

    }

    @Override
    public void onDismiss() {
        switch (kind) {
            case 5:
                owner.close();
                break;
            default:
                owner.close();
                break;
        }


    }


    @Override
    public void onSelected(int which) {
        switch(kind) {
            case 3:
                if(which == 0) {
                    owner.close();
                } else {
                    SoundSwitchListener dismissListener = new SoundSwitchListener(owner, 5);
                    owner.deviceService.showSaveError(dismissListener);
                }
                break;
            default:
                if(which == 0) {
                    owner.close();
                } else {
                    SoundSwitchListener dismissListener = new SoundSwitchListener(owner, 5);
                    owner.deviceService.showSaveError(dismissListener);
                }
                break;
        }

    }
}
