/*
 * Runs one of several small jobs picked by the integer kind passed to the constructor. Kinds 0, 1
 * and 3 rename the thread that runs the task, and kind 3 also reads the elapsed-time clock. Kind 2
 * loads EmojiCompat inside a trace section. Any other kind does nothing.
 */
package app.cycling.core;

import android.os.Build;
import android.os.SystemClock;

import androidx.emoji2.text.EmojiCompat;

import androidx.core.os.TraceCompat;

public final class BackgroundTask implements Runnable {
    public final int kind;

    public BackgroundTask(int i) {
        this.kind = i;
    }

    private final void onIdle() {
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Thread.currentThread().setName("RD500B.Call");
                return;
            case 1:
                Thread.currentThread().setName("SC100B.Call");
                return;
            case 2:
                // The trace section is ended on both paths: after a successful load, and before
                // rethrowing if loading throws. Begin and end calls stay paired either way, and
                // load is skipped when EmojiCompat is not configured.
                try {
                    int level = Build.VERSION.SDK_INT;
                    TraceCompat.beginSection("EmojiCompat.EmojiCompatInitializer.run");
                    if (EmojiCompat.isConfigured()) {
                        EmojiCompat.get().load();
                    }
                } catch (Throwable th2) {
                    int level = Build.VERSION.SDK_INT;
                    TraceCompat.endSection();
                    throw th2;
                }
                TraceCompat.endSection();
                return;
            case 3:
                Thread.currentThread().setName("LoggerService.Debug");
                SystemClock.elapsedRealtime();
                return;
            default:
                return;
        }
    }
}
