/*
 * Posts runnables to the main thread through one shared instance, whose TripController gets a
 * main-looper handler on the first post.
 */
package app.handler;

import android.os.Looper;

public final class MainThreadPoster extends androidx.media.a_2 {

    public static volatile MainThreadPoster instance;
    public TripController poster;

    // Singleton pattern
    public static MainThreadPoster getInstance() {

        if (instance == null) {
            synchronized (MainThreadPoster.class) {
                // Rechecked under the class lock so racing first calls build one instance; poster
                // is assigned before the volatile field publishes it.
                if (instance == null) {
                    MainThreadPoster controller = new MainThreadPoster();
                    controller.poster = new TripController();
                    instance = controller;
                }
            }
        }
        return instance;
    }

    public final void post(Runnable runnable) {

        TripController poster = this.poster;

        if (poster.handler == null) {

            synchronized (poster.lock) {

                // Rechecked under poster.lock so concurrent first posts create only one handler.
                if (poster.handler == null) {
                    poster.handler = TripController.create(Looper.getMainLooper());
                }
            }
        }

        poster.handler.post(runnable);
    }
}
