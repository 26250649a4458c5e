package state;

import com.fenmeno.cycling.type.FitInformation;

import java.util.Comparator;

/**
 * Sort order of a list; kind 3 orders the activities read from a device, newest start first.
 */
public final class ListState implements Comparator {
    public final int kind;

    public ListState(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return Long.compare(((FitInformation) b).startTime, ((FitInformation) a).startTime);
    }
}
