package app.mail;

import android.util.Patterns;

/**
 * Checks of the mail accounts that the notification pages list.
 */
public final class AccountValidator {

    /** 1 when address is a well-formed mail address, else 0 (null included). */
    public static int validate(String address) {
        if (address == null || !Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            return 0;
        }
        return 1;
    }
}
