/*
 * Immutable value holding three long millisecond readings. Equality, hashing and the string form
 * all use every field, so two instances match only when all three readings are equal.
 */
package app.startup;

public final class StartupTime {

    public final long epochMillis;

    public final long elapsedRealtime;

    public final long uptimeMillis;

    public StartupTime(
        long epochMillis,
        long elapsedRealtime,
        long uptimeMillis) {
        this.epochMillis = epochMillis;
        this.elapsedRealtime = elapsedRealtime;
        this.uptimeMillis = uptimeMillis;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof StartupTime) {
            StartupTime that = (StartupTime) o;
            // Compares all three fields with ==, the same fields hashCode mixes, so equal
            // instances always hash alike.
            return (this.epochMillis == that.epochMillis)
                && (this.elapsedRealtime == that.elapsedRealtime)
                && (this.uptimeMillis == that.uptimeMillis);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        int h$ = 1;
        // For each field, multiply by 1000003 and then XOR in the long folded to an int, its high
        // half XOR its low half. Overflow simply wraps.
        h$ *= 1000003;
        h$ ^= (int) ((epochMillis >>> 32) ^ epochMillis);
        h$ *= 1000003;
        h$ ^= (int) ((elapsedRealtime >>> 32) ^ elapsedRealtime);
        h$ *= 1000003;
        h$ ^= (int) ((uptimeMillis >>> 32) ^ uptimeMillis);
        return h$;
    }

    @Override
    public final String toString() {
        return "StartupTime{"
            + "epochMillis=" + epochMillis
            + ", "
            + "elapsedRealtime=" + elapsedRealtime
            + ", "
            + "uptimeMillis=" + uptimeMillis
            + "}";
    }
}
