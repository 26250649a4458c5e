/*
 * Holds the running figures of one ride session, along with the dials, gauges and panel cells that
 * display them; reset returns these to their starting values. reset needs startVector, endVector,
 * panelCells, cellStates and gauges to be set, and cellStates must be at least as long as
 * panelCells, since both are read at the same index. Null cell entries are skipped, but every
 * gauge is reset.
 */
package app.ui;

import android.content.Context;

import androidx.emoji2.text.o_2;

import app.calendar.DateViewFactory;
import app.core2.AdaptiveSampler;
import app.core2.FloatConsumer;

public final class SessionState {
    public FloatConsumer[] dials;
    public FloatBundle startVector;
    public FloatBundle endVector;
    public AdaptiveSampler[] gauges;
    public int sampleCount;
    public float distance;
    public float maxSpeed;
    public byte flags;
    public short cadence;
    public short power;
    public int elapsedTime;
    public byte gear;
    public byte mode;
    // Di2 figures of the session, shown by the graph page's Di2 tab.
    public byte di2MaxFdGear;
    public short di2ChainRingsPattern;
    public short di2SprocketsPattern;
    public int di2GearShiftCount;
    public byte di2MajorityFdGear;
    public byte di2MajorityRdGear;
    public DateViewFactory[] panelCells;
    public o_2[] cellStates;
    public DispatchReceiver track;
    public Context context;

    public void reset() {
        this.sampleCount = 0;
        this.distance = 0.0f;
        // Unlike the other fields, maxSpeed restarts at 20000 rather than 0.
        this.maxSpeed = 20000.0f;

        // Reset start vector
        startVector.value1 = 0.0f;
        startVector.value2 = 0.0f;
        startVector.value3 = 0.0f;
        startVector.value4 = 0.0f;

        // Reset end vector
        endVector.value1 = 0.0f;
        endVector.value2 = 0.0f;
        endVector.value3 = 0.0f;
        endVector.value4 = 0.0f;

        // Reset other state fields
        this.flags = 0;
        this.cadence = 0;
        this.power = 0;
        this.elapsedTime = 0;
        this.gear = 0;
        this.mode = 0;

        // Each panel cell goes back to block size 1 with nothing filled or pending, and its
        // matching cell state goes back to a = 1, b = 0, c = 0.
        for (int i = 0; i < panelCells.length; i++) {
            if (panelCells[i] != null) {
                panelCells[i].blockSize = 1;
                panelCells[i].filled = 0;
                panelCells[i].pendingCount = 0;
            }
            if (cellStates[i] != null) {
                cellStates[i].a = 1;
                cellStates[i].b = 0;
                cellStates[i].c = 0;
            }
        }

        for (int i = 0; i < gauges.length; i++) {
            AdaptiveSampler filter = gauges[i];
            int defaultIndex = TripGraphView.DEFAULT_INDEX;
            // Every gauge restarts with 10; a null entry in the array would throw here.
            filter.reset(10.0f);
        }
    }
}
