package app.crms;

import android.content.Intent;

import java.util.ArrayList;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ComputerManager;
import app.core2.LocalReceiverManager;

import com.fenmeno.cycling.type.TripCC;

/**
 * Collects the computer's ride records (CRMS file info) and ends the read with
 * ACTION_TRIPS_RECEIVED: the records as "tripCCs", or no records after a failure. kind holds the
 * index of the record read last, 255 before the first.
 */
public final class FileInfoRequest {
    public final ComputerManager manager;
    public final LocalReceiverManager helper;
    public final ArrayList<TripCC> trips = new ArrayList<>();
    public int kind;

    public FileInfoRequest(ComputerManager manager, LocalReceiverManager helper) {
        this.manager = manager;
        this.helper = helper;
    }

    public final void succeed() {
        Intent intent = new Intent("ACTION_TRIPS_RECEIVED");
        intent.putParcelableArrayListExtra("tripCCs", this.trips);
        AndroidCompatHelper.getLocalBroadcaster(this.manager.logger).sendBroadcast(intent);
        this.helper.unregisterFromSystem();
    }

    public final void fail() {
        AndroidCompatHelper.getLocalBroadcaster(this.manager.logger).sendBroadcast(new Intent("ACTION_TRIPS_RECEIVED"));
        this.helper.unregisterFromSystem();
    }
}
