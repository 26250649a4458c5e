package app.trip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Teeth of the Di2 gear in use, from the chainring and sprocket patterns (TripHomeLayout, TripGraphView). */
public class LookupTableTest {

    @Test
    public void gearNumberOneIsTheSmallChainringAndTheLargestSprocket() {
        // Pattern 6 is 50/34; pattern 0 is 11-40.
        assertEquals(34, LookupTable.lookupPrimary(6, 1));
        assertEquals(50, LookupTable.lookupPrimary(6, 2));
        assertEquals(40, LookupTable.lookupSecondary(0, 1));
        assertEquals(11, LookupTable.lookupSecondary(0, 11));
    }

    @Test
    public void unknownPatternOrGearGivesZero() {
        assertEquals(0, LookupTable.lookupPrimary(6, 3));
        assertEquals(0, LookupTable.lookupPrimary(12, 1));
        assertEquals(0, LookupTable.lookupSecondary(0, 0));
    }
}
