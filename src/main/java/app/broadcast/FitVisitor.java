package app.broadcast;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

import app.core2.ReceiverCallback;
import app.crms.FileInfoRequest;
import ble.protocol.ExtraUuids;

import com.fenmeno.cycling.type.TripCC;

/**
 * The steps of reading the computer's ride records. Kind 0 takes the status of the list request
 * written to 4048 and reads the first record from 4042; kind 1 takes each record
 * (ACTION_CC_RD500B_CRMS_FILE_INFO) and reads the next, until the computer answers with an empty
 * record or repeats the last index.
 */
public final class FitVisitor implements ReceiverCallback {
    public final int kind;
    public final ComputerManager manager;
    public final String address;
    public final FileInfoRequest request;

    public FitVisitor(ComputerManager manager, String address, FileInfoRequest request) {
        this.kind = 0;
        this.manager = manager;
        this.address = address;
        this.request = request;
    }

    public FitVisitor(ComputerManager manager, FileInfoRequest request, String address) {
        this.kind = 1;
        this.manager = manager;
        this.address = address;
        this.request = request;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        FileInfoRequest request = this.request;
        int status = intent.getIntExtra("status", -1);
        if (this.kind == 0) {
            UUID uuid = (UUID) intent.getSerializableExtra("uuid");
            if (!this.address.equals(intent.getStringExtra("address")) || !ExtraUuids.characteristic4048.equals(uuid)) {
                return;
            }
            if (status != 0) {
                request.fail();
            } else if (!this.manager.connection.readCharacteristic(this.address, ExtraUuids.characteristic4042)) {
                request.fail();
            }
            return;
        }
        if (status != 0) {
            request.fail();
            return;
        }
        TripCC trip = (TripCC) intent.getParcelableExtra("tripCC");
        int index = intent.getIntExtra("index", 0);
        if (trip == null || index == request.kind) {
            request.succeed();
            return;
        }
        request.trips.add(trip);
        request.kind = index;
        if (!this.manager.connection.readCharacteristic(this.address, ExtraUuids.characteristic4042)) {
            request.fail();
        }
    }
}
