/*
 * Turns each SettingChannel call into a task object and passes it to dispatcher.runWhenBound, so
 * the work reaches the cycling service only once it is bound. Settings that carry data use
 * SettingSyncTask with a kind that selects the matching apply call. External display goes through
 * ExternalDisplaySyncTask, accounts go through ListAction, and the argument-free requests build
 * their task from a number alone. dispatcher must be assigned before any method here runs.
 */
package app.trip2;

import app.ble.NamedValueWriter;
import app.broadcast.ServiceBinding;
import androidx.emoji2.text.c_2;

import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ComputerSetting2;
import com.fenmeno.cycling.type.ExternalDisplaySetting;
import com.fenmeno.cycling.type.LapScreenSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.type.Waypoints;

import java.util.ArrayList;

public final class SettingSender implements SettingChannel {
    public static final SettingSender instance = new SettingSender();
    public ServiceBinding dispatcher;

    @Override
    public final void requestRefresh() {
        dispatcher.runWhenBound(new c_2(19));
    }

    @Override
    public final void sendComputerSetting(ComputerSetting computerSetting) {
        dispatcher.runWhenBound(new SettingSyncTask(computerSetting, 2));
    }

    @Override
    public final void sendIdentifier(int position, String idStr) {
        ServiceBinding serviceBinding = dispatcher;
        // The writer is filled before it is queued, so it carries the values given at the time of
        // this call.
        NamedValueWriter namedValueWriter = new NamedValueWriter();
        namedValueWriter.name = idStr;
        namedValueWriter.value = position;
        serviceBinding.runWhenBound(namedValueWriter);
    }

    @Override
    public final void sendExternalDisplay(ExternalDisplaySetting externalDisplaySetting) {
        dispatcher.runWhenBound(new ExternalDisplaySyncTask(externalDisplaySetting, 0));
    }

    @Override
    public final void sendClear() {
        dispatcher.runWhenBound(new c_2(21));
    }

    @Override
    public final void sendLapScreen(LapScreenSetting lapScreenSetting) {
        dispatcher.runWhenBound(new SettingSyncTask(lapScreenSetting, 5));
    }

    @Override
    public final void requestSettings() {
        dispatcher.runWhenBound(new c_2(24));
    }

    @Override
    public final void sendScreen(ScreenSetting screenSetting) {
        dispatcher.runWhenBound(new SettingSyncTask(screenSetting, 4));
    }

    @Override
    public final void sendComputerSetting2(ComputerSetting2 computerSetting2) {
        dispatcher.runWhenBound(new SettingSyncTask(computerSetting2, 3));
    }

    @Override
    public final void sendWaypoints(Waypoints waypoints) {
        dispatcher.runWhenBound(new SettingSyncTask(waypoints, 6));
    }

    @Override
    public final void requestStatus() {
        dispatcher.runWhenBound(new c_2(22));
    }

    @Override
    public final void requestCapabilities() {
        dispatcher.runWhenBound(new c_2(23));
    }

    @Override
    public final void onProgress(int progress) {
    }

    /**
     * Not part of SettingChannel, so only code holding SettingSender directly can call it.
     */
    public final void flushQueue() {
        dispatcher.runWhenBound(new c_2(20));
    }

    @Override
    public final void sendAccounts(ArrayList accounts) {
        dispatcher.runWhenBound(new ListAction(1, accounts));
    }
}
