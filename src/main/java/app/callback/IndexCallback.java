package app.callback;

import java.nio.ByteBuffer;

import app.broadcast.CdtsTripSync;
import app.core2.BufferWriter;

/**
 * Queue task that starts a trip-information session on the main thread. Mode 3 collects every
 * trip and receives them; mode 2 only reads the trip information. The payload holds the removal
 * and initial flags, one byte each. The queue thread waits until the session releases
 * openedCondition, so sessions run one at a time.
 */
public final class IndexCallback implements BufferWriter {
    public final CdtsTripSync controller;
    public final int mode;

    public IndexCallback(CdtsTripSync controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public void writeTo(ByteBuffer buffer) {
        final CdtsTripSync c = this.controller;
        buffer.position(0);
        final boolean removal = buffer.get() != 0;
        final boolean initial = buffer.get() != 0;
        final boolean collectAll = this.mode == 3;
        c.openedCondition.close();
        c.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CdtsTripSync.startSync(c, collectAll, collectAll, removal, initial, c.listener);
            }
        });
        c.openedCondition.block();
    }
}
