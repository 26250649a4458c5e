/*
 * Handles an account switch. Turning a service on while tokens[0] is null starts sign-in instead
 * of saving. Any other change is written straight to that service's availability preference. Kind
 * 0 opens a SwitchItemFactory page for sign-in, and the other kinds call AccountView.authenticate
 * with the matching MapProvider.
 */
package app.ui;

import com.fenmeno.cycling.widget.ToggleCallback;

import app.core2.ViewUtils;
import app.prefs.PreferenceWriter;
import app.trip2.AppPreferences;

/**
 * kind selects the service: 0 Twitter, 1 FENMENO Atlas, any other value the Atlas test account.
 */
public final class ShareToggleListener implements ToggleCallback {
    public final int kind;
    public final AccountView parent;
    /**
     * Only element 0 is read; null means no token has been stored yet.
     */
    public final String[] tokens;

    public ShareToggleListener(AccountView accountView, String[] strArr, int i) {
        this.kind = i;
        this.parent = accountView;
        this.tokens = strArr;
    }

    @Override // com.fenmeno.cycling.widget.ToggleCallback
    public final void onToggled(boolean z) {
        int i = this.kind;
        AccountView accountView = this.parent;
        switch (i) {
            case 0:
                // Switching off is saved whether or not a token exists, and so is switching on
                // once a token is present.
                if (!z || this.tokens[0] != null) {
                    PreferenceWriter.putBoolean(AppPreferences.INSTANCE.prefs, "twitter_availability", z);
                    return;
                }
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(accountView), false, null, new SwitchItemFactory(accountView, 5));
                return;
            case 1:
                if (z && this.tokens[0] == null) {
                    AccountView.authenticate(accountView, MapProvider.FenmenoAtlas);
                    return;
                } else {
                    PreferenceWriter.putBoolean(AppPreferences.INSTANCE.prefs, "fenmeno_atlas_availability", z);
                    return;
                }
            default:
                if (z && this.tokens[0] == null) {
                    AccountView.authenticate(accountView, MapProvider.FenmenoAtlasTest);
                    return;
                } else {
                    PreferenceWriter.putBoolean(AppPreferences.INSTANCE.prefs, "fenmeno_atlas_test_availability", z);
                    return;
                }
        }
    }
}
