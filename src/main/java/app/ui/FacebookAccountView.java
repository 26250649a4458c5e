/*
 * Supplies the Facebook-specific values for the overridden account hooks: the stored account name,
 * the login layout, the title string and the on/off flag kept in AppPreferences.INSTANCE.prefs.
 * The account name is stored under "facebook_account" and the flag under "facebook_availability".
 * No extra view is provided, and loadData() loads nothing.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;

import app.compat.FragmentManagerDelegate;
import app.intent.Utils;
import tracker.ActivityTracker;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;

public final class FacebookAccountView extends AccountFlipper {
    private void setup(Context context) {
    }

    public FacebookAccountView(Context context, FragmentManagerDelegate callbacks, ExternalServiceAccount account) {
        super(context, callbacks, account);
        setup(context);
    }

    @Override
    public String getAccount() {
        // The stored value is passed through XmlParser.convertToText(). That result is returned
        // when it is non-null; otherwise the raw stored string is returned, which may itself be
        // null.
        String account = AppPreferences.INSTANCE.prefs.getString("facebook_account", null);
        String text = XmlParser.convertToText(account);
        if (text != null) {
            return text;
        } else {
            return account;
        }
    }

    @Override
    public final void setLoginState(boolean state) {
        SharedPreferences prefs = AppPreferences.INSTANCE.prefs;
        Utils.saveBoolean(prefs, "facebook_availability", state);
    }

    @Override
    public int getTitleStringId() {
        return R.string.account;
    }

    @Override
    public int getLoginViewId() {
        return R.layout.login_facebook;
    }

    @Override
    public final View getExtraView() {
        return null;
    }

    /**
     * Writes the converted form of null instead of removing the key. commit() applies the change
     * synchronously before returning.
     */
    @Override
    public final void onAccountRemoved() {
        ActivityTracker tracker = ActivityTracker.instance;
        SharedPreferences prefs = AppPreferences.INSTANCE.prefs;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("facebook_account", XmlParser.convertToBin(null));
        editor.commit();
    }

    @Override
    public final void loadData() {
        ActivityTracker tracker = ActivityTracker.instance;
    }
}
