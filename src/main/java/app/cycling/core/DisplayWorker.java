/*
 * Runs work for a CyclingComputer on the thread that executes it, chosen by mode: mode 0 renames
 * the thread and calls tick once if the sensor is ready, and any other mode keeps taking entries
 * from controller.eventQueue and runs each as a Step until one answers Break.
 */
package app.cycling.core;

public final class DisplayWorker implements Runnable {
    public final int mode;
    public final CyclingComputer controller;

    public DisplayWorker(CyclingComputer controller, final int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Thread.currentThread().setName("SC100B.Display");
                if (controller.sensorReady) {
                    controller.tick();
                }
                break;
            }
            default: {
                for (;;) {
                    Step task;
                    try {
                        // Any exception from take or from the cast, such as an entry that is not a
                        // Step, is swallowed and the loop takes the next entry instead of ending.
                        task = (Step) controller.eventQueue.take();
                    } catch (Exception e) {
                        continue;
                    }
                    if (task.next() == LoopAction.Break) {
                        return;
                    }
                }
            }
        }
    }
}
