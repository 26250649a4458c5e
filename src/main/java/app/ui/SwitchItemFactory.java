/*
 * Serves AccountView in two roles chosen by kind. As a page source, it builds one account page and
 * recognises that page's view class. As a toggle callback, it reacts to an account switch being
 * flipped. getContentView builds pages for kinds 1 to 4 and the default, all sharing the host's
 * context, callbacks, account and function view. onToggled, for kinds 0 and 6 and the default,
 * either opens a login page through a new instance with kind 4, 2 or 3, or stores the availability
 * setting.
 */
package app.ui;

import android.view.View;

import app.analytics.Analytics;
import app.core2.ViewUtils;
import app.intent.Utils;
import app.trip2.ExternalServiceAccount;
import app.trip2.AppPreferences;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.widget.ToggleCallback;

public final class SwitchItemFactory implements ToggleCallback, SlideTarget {
    public final int kind;
    public final AccountView host;

    public SwitchItemFactory(AccountView host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public boolean accepts(View view) {
        switch (this.kind) {
            case 1:
                return view instanceof AccountSettingView;
            case 2:
                return view instanceof StravaLoginView;
            case 3:
                return view instanceof TrainingPeaksLoginView;
            case 4:
                return view instanceof FacebookAccountView;
            default:
                return view instanceof TwitterAccountView;
        }
    }

    @Override
    public View getContentView() {
        Object view;
        SettingsStore tripSettings = SettingsStore.INSTANCE;
        AccountView account = this.host;
        switch (this.kind) {
            case 1:
                AccountSettingView settingView = new AccountSettingView(account.getContext(), account.callbacks, account.account);
                settingView.setFunctionView(account.functionView);
                view = settingView;
                break;
            case 2:
                AccountFlipper param = (AccountFlipper) new StravaLoginView(account.getContext(), account.callbacks, account.account);
                param.setFunctionView(account.functionView);
                // The Strava page opens in Setting mode when the host reports a login, otherwise
                // in Login mode; the mode is set before inflateViews builds the views.
                if (!account.isLoggedIn()) {
                    param.setType(PageMode2.Login);
                } else {
                    param.setType(PageMode2.Setting);
                }

                param.setSwitchFlag(true);
                param.inflateViews();
                view = param;
                break;
            case 3:
                param = (AccountFlipper) new TrainingPeaksLoginView(account.getContext(), account.callbacks, account.account);
                param.setFunctionView(account.functionView);
                account.account.getClass();
                // A null TrainingPeaks token means Login mode.
                if (AppPreferences.INSTANCE.getTpToken() == null) {
                    param.setType(PageMode2.Login);
                } else {
                    param.setType(PageMode2.Setting);
                }

                param.setSwitchFlag(true);
                param.inflateViews();
                view = param;
                break;
            case 4:
                param = (AccountFlipper) new FacebookAccountView(account.getContext(), account.callbacks, account.account);
                param.setFunctionView(account.functionView);
                Analytics facebook = Analytics.INSTANCE;
                // The Facebook page always opens in Login mode, whatever is stored.
                param.setType(PageMode2.Login);
                param.setSwitchFlag(true);
                param.inflateViews();
                view = param;
                break;
            default:
                param = (AccountFlipper) new TwitterAccountView(account.getContext(), account.callbacks, account.account);
                param.setFunctionView(account.functionView);
                account.account.getClass();
                // Only the first element of the Twitter token array decides the mode.
                if (AppPreferences.INSTANCE.getTwitterTokens()[0] == null) {
                    param.setType(PageMode2.Login);
                } else {
                    param.setType(PageMode2.Setting);
                }

                param.setSwitchFlag(true);
                param.inflateViews();
                view = param;
        }
        return (View) view;
    }

    @Override
    public void onToggled(boolean enabled) {
        SettingsStore store = SettingsStore.INSTANCE;
        AccountView account = this.host;
        switch (this.kind) {
            case 0:
                // Switching on opens the kind-4 Facebook page without saving anything. Switching
                // off saves facebook_availability as false in SettingsStore's prefs, unlike
                // Strava, whose flag goes to AppPreferences.
                if (enabled) {
                    Analytics analytics = Analytics.INSTANCE;
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(account), false, null, new SwitchItemFactory(account, 4));
                } else {
                    account.account.getClass();
                    Utils.saveBoolean(store.prefs, "facebook_availability", enabled);
                }
                return;
            case 6:
                // The kind-2 page opens only when enabling without a login. Enabling while logged
                // in, and any disabling, saves strava_availability exactly as given.
                if (enabled && !account.isLoggedIn()) {
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(account), false, null, new SwitchItemFactory(account, 2));
                } else {
                    account.account.getClass();
                    Utils.saveBoolean(AppPreferences.INSTANCE.prefs, "strava_availability", enabled);
                }
                return;
            default:
                // Enabling with no TrainingPeaks token opens the kind-3 page and returns without
                // saving. Any other case stores the flag as given; for example, enabling while
                // holding a token stores true.
                if (enabled) {
                    account.account.getClass();
                    if (AppPreferences.INSTANCE.getTpToken() == null) {
                        PageTransitions.showNextPage(ViewUtils.getParentFlipper(account), false, null, new SwitchItemFactory(account, 3));
                        return;
                    }
                }

                account.account.getClass();
                ExternalServiceAccount.setTrainingPeaksAvailability(enabled);
                return;
        }
    }
}
