package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the phone's Google sign-in, which the Robolectric host lacks and which is not
 * rebuilt: Play services' sign-in activity, where the user picks an account, and its token
 * service. answer() plays the user who signs in with the phone's account; Tokens (a Robolectric
 * shadow) hands the app a token for that account, which the web services' stand-in takes.
 */
public final class GoogleSignInOnPhone {

    /** The phone's Google account. */
    public static final String ID = "104", EMAIL = "rider@example.com";

    /**
     * Answers the sign-in activity that the app started for a result, as it does on a phone: the
     * account is saved where the sign-in library keeps it and handed back with RESULT_OK. False
     * when the app started none within five seconds.
     */
    public static boolean answer(Activity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // the app starts it when Play services' silent sign-in fails, which comes from another thread
        for (int i = 0; i < 50 && shadow.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || !SignInHubActivity.class.getName().equals(request.intent.getComponent().getClassName())) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        String account = "{\"id\":\"" + ID + "\",\"email\":\"" + EMAIL + "\",\"displayName\":\"Ada Rider\",\"obfuscatedIdentifier\":\"o" + ID
                + "\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600) + ",\"grantedScopes\":[]}";
        activity.getSharedPreferences("com.google.android.gms.signin", 0).edit()
                .putString("defaultGoogleSignInAccount", ID).putString("googleSignInAccount:" + ID, account).commit();
        shadow.receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", Storage.getInstance(activity).getSavedDefaultGoogleSignInAccount()));
        return true;
    }

    /** Play services' token service: a bearer token for the signed-in account, which here names it. */
    @Implements(GoogleAuthUtil.class)
    public static class Tokens {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return accountName;
        }

        @Implementation
        protected static void clearToken(Context context, String token) {
        }
    }
}
