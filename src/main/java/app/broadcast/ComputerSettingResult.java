package app.broadcast;

import android.content.Intent;
import android.os.Parcelable;

import app.core2.LocalReceiverManager;

import com.fenmeno.cycling.type.ComputerSetting;

/**
 * Ends a read of the computer setting (LoggerServiceStub.stopLogging): the setting read, or null
 * when the read failed, is broadcast as ACTION_CC_RD500B_CCCS_COMPUTER_SETTING, which the app's
 * pages wait for. manager holds the receiver of the read.
 */
public final class ComputerSettingResult {
    public final ComputerManager owner;
    public final LocalReceiverManager manager;

    public ComputerSettingResult(ComputerManager owner, LocalReceiverManager manager) {
        this.owner = owner;
        this.manager = manager;
    }

    public void setResult(ComputerSetting setting) {
        Intent result = new Intent("ACTION_CC_RD500B_CCCS_COMPUTER_SETTING");
        result.putExtra("status", setting != null ? 0 : -1);
        result.putExtra("computerSetting", (Parcelable) setting);
        AndroidCompatHelper.getLocalBroadcaster(owner.logger).sendBroadcast(result);
    }
}
