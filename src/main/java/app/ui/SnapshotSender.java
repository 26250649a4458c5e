/*
 * Receives a map snapshot and rebroadcasts it within the app as an ACTION_PACKET_BITMAP intent.
 * The bitmap travels as its Parcelable extra, sent through the local broadcaster for the
 * MapController's context.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import app.broadcast.AndroidCompatHelper;
import com.google.android.gms.maps.GoogleMap;

public final class SnapshotSender implements GoogleMap.SnapshotReadyCallback {
    public final MapController holder;

    public SnapshotSender(MapController holder) {
        this.holder = holder;
    }

    @Override
    public final void onSnapshotReady(Bitmap bitmap) {
        MapController holder2 = this.holder;
        Context ctx = holder2.context;
        Intent out = new Intent("ACTION_PACKET_BITMAP");
        out.putExtra("bitmap", bitmap);
        AndroidCompatHelper.getLocalBroadcaster(holder2.context).sendBroadcast(out);
    }
}
