package app.messaging;

import android.content.Intent;

/**
 * Takes the intent that ActionHost holds once its task completes.
 */
public interface IntentHandler {
    void handle(Intent intent);
}
