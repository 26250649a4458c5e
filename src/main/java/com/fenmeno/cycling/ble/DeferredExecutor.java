/*
 * Runs a Runnable now or after a delay, by the static type. Post runs it on the handler's looper
 * thread. Thread starts a new Thread and uses a Handler only to time a delayed start. type starts
 * as Thread and nothing here reassigns it.
 */
package com.fenmeno.cycling.ble;

import android.os.Handler;

class DeferredExecutor {
    static enum Type {
        Post,
        Thread;

        private Type() {
        }
    }

    private static final String TAG = DeferredExecutor.class.getSimpleName();
    private static Type type = Type.Thread;

    public static void execute(Handler handler, long delayMillis, final Runnable runnable) {
        if(DeferredExecutor.type == Type.Post) {
            if(handler == null) {
                // new Handler() binds to the calling thread's Looper, so a null handler only works
                // when execute is called from a thread that has one.
                handler = new Handler();
            }

            if(delayMillis > 0) {
                handler.postDelayed(runnable, delayMillis);
            }
            else {
                handler.post(runnable);
            }
        }
        else if(DeferredExecutor.type == Type.Thread) {
            final Thread thread = new Thread(runnable);
            if(delayMillis > 0) {
                if(handler == null) {
                    handler = new Handler();
                }

                // The handler thread only calls start after the delay, so the runnable itself
                // still runs on the new thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        thread.start();
                    }
                }, delayMillis);
            }
            else {
                thread.start();
            }
        }
    }
}
