/*
 * Screen of type 7 that shows elapsed time as hours, minutes and seconds. It sets both trend icons
 * and clears the other regions before writing, and names screenO as the next module.
 */
package app.cycling.core;

public final class ElapsedTimeMode extends ScreenController {
    public final CyclingComputer2 computer;

    public ElapsedTimeMode(CyclingComputer2 cyclingComputer2) {
        super(cyclingComputer2, 7);
        this.computer = cyclingComputer2;
    }

    @Override
    public final void refresh() {
        super.refresh();
        CyclingComputer2 cyclingComputer2 = this.computer;
        CyclingComputer2.updateTrend(cyclingComputer2, 1);
        cyclingComputer2.encoder.clearLowerRegion();
        cyclingComputer2.encoder.clearSecondaryIcons();
        // Capped at 99999 s, which shows as 274639. For example, 3,725,000 ms is 3725 s: 5
        // seconds, 62 minutes (1 hour, 2 minutes), giving 10205.
        long min = Math.min(cyclingComputer2.elapsedMs / 1000L, (long) 99999.0F);
        int seconds = (int) (min % 60L);
        long j = min / 60L;
        // packed as HHMMSS
        int value = (int) (j % 60L) * 100 + (int) (j / 60L) * 10000 + seconds;
        SegmentDisplayWriter encoder = cyclingComputer2.encoder;
        encoder.writeValue(true, value, 2, 1);
        encoder.setIconBits(17, 1);
    }

    @Override
    public final ScreenController selectModule() {
        return this.computer.screenO;
    }
}
