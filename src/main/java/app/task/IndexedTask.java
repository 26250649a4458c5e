package app.task;

import app.ui.FunctionView;

/**
 * A repeating task whose kind selects what run does with the owner. Kind 29 runs on the timer
 * thread of FunctionView.timer: it only posts the view's blink task to the main thread, which
 * toggles the Bluetooth icon there.
 */
public final class IndexedTask implements Runnable {
    public final Object owner;
    public final int kind;

    public IndexedTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 29: {
                FunctionView view = (FunctionView) this.owner;
                view.mainHandler.post(view.bluetoothReceiver);
                return;
            }
            default:
                return;
        }
    }
}
