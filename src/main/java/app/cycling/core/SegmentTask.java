/*
 * Runs deferred display work for a CyclingComputer2. Mode 0 names its thread and sends a frame
 * while the owner is running. Any other mode ends a pending mail alert by swapping flagW for
 * flagX, reapplying flags and sending a frame.
 */
package app.cycling.core;

public final class SegmentTask implements Runnable
{
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                Thread.currentThread().setName("RD500B.Segments");
                final CyclingComputer2 owner2 = this.owner;
                if (owner2.running) {
                    owner2.sendFrame(true);
                    break;
                }
                break;
            }
            default: {
                final CyclingComputer2 owner = this.owner;
                // Checking flagW first makes a late task harmless: if onStart already cleared the
                // alert, nothing changes.
                if (owner.flagW) {
                    owner.flagW = false;
                    owner.flagX = true;
                    CyclingComputer2.applyFlags(owner);
                    this.owner.sendFrame(true);
                    break;
                }
                break;
            }
        }
    }

    public SegmentTask(final CyclingComputer2 owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    public final CyclingComputer2 owner;

    public final int mode;
}
