package app.cycling.callback;

import android.os.Handler;
import android.os.Message;

public final class NoopHandlerCallback implements Handler.Callback {

    public NoopHandlerCallback() {
    }

    /**
     * Claims no message, so every message reaches the Handler's own handleMessage.
     */
    @Override
    public final boolean handleMessage(Message message) {
        int what = message.what;
        // return true if there was processing. Otherwise false, and handleMessage/dispatchMessage are called to process
        return false;
    }
}
