/*
 * A plain stand-in for the push service of the phone's Play services, for the Robolectric host (not
 * the real service). Put it in a test's @Config(shadows = ...): it answers the app's Firebase client
 * where that client asks Play services for a push token (Rpc.send), with a token that it makes, and
 * deliver() hands a message for a token to the app's messaging service (the app's service for
 * com.google.firebase.MESSAGING_EVENT), as the push service does on a phone. The SNS stand-in of
 * stubs/server sends the messages of its platform endpoints here.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Rpc.class)
public class PushService {

    /** The tokens handed out, each with the sender it was asked for. */
    static final Map<String, String> senders = new ConcurrentHashMap<>();

    static {
        standin.SnsService.platform = (token, payload) -> deliver(token, data(payload));
    }

    /** A token request: a new token for the installation ("appid") and sender of the request. */
    @Implementation
    protected Task<Bundle> send(Bundle request) {
        String token = request.getString("appid") + ":" + UUID.randomUUID().toString().replace("-", "");
        senders.put(token, request.getString("sender"));
        Bundle reply = new Bundle();
        reply.putString("registration_id", token);
        return Tasks.forResult(reply);
    }

    /** The "data" members of a message's JSON payload ({"data":{...}}), as text. */
    static Map<String, String> data(String payload) {
        Map<String, String> data = new HashMap<>();
        try {
            JSONObject members = new JSONObject(payload).getJSONObject("data");
            for (Iterator<String> names = members.keys(); names.hasNext(); ) {
                String name = names.next();
                data.put(name, members.getString(name));
            }
        } catch (JSONException e) {
            // no data: an empty message
        }
        return data;
    }

    /** Hands the data of a message to the app's messaging service on the main thread; an unknown token gets nothing. */
    public static void deliver(String token, Map<String, String> data) {
        String sender = senders.get(token);
        if (sender == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Context app = RuntimeEnvironment.getApplication();
            Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
            String name = app.getPackageManager().resolveService(event, 0).serviceInfo.name;
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", sender);
            data.forEach(message::putExtra);
            try {
                FirebaseMessagingService service = (FirebaseMessagingService) Robolectric
                        .buildService(Class.forName(name).asSubclass(FirebaseMessagingService.class)).create().get();
                service.handleIntent(message);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
