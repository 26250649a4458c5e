/*
 * Builds an account settings screen inside a scroll view. The constructor inflates
 * R.layout.account_home2 into this view, and setup2() then fills in one switch and one button per
 * external service (atlas, atlas-test, Strava, TP, Facebook, Twitter) from
 * AppPreferences.INSTANCE, attaching listeners that are built with a reference to this view.
 * release() sets those same listeners back to null, so both methods must look up the same view
 * ids. Several row groups are hidden with GONE right after being wired. The function bar button is
 * configured or cleared only when setFunctionView() was called first.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.widget.SlideSwitch;

import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import tracker.ActivityTracker;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;

public final class AccountView extends ScrollView implements ScreenController {
    public final ExternalServiceAccount account;
    public final FragmentManagerDelegate callbacks;
    /**
     * Both fields stay null until their setters run. setup2() and release() skip the function bar
     * while functionView is null, and this class only stores slideView.
     */
    public SlidePanel slideView = null;
    public FunctionView functionView = null;

    public AccountView(Context context, FragmentManagerDelegate callbacks, ExternalServiceAccount account) {
        super(context);
        this.callbacks = callbacks;
        this.account = account;
        setup(context);
    }

    public void setSlideView(SlidePanel view) {
        this.slideView = view;
    }

    public void setFunctionView(FunctionView view) {
        this.functionView = view;
    }

    /**
     * Finds the flipper that holds the given view and shows its next page, passing a
     * SwitchItemFactory in mode 1 built from that view. The false flag and the listener go to
     * PageTransitions.showNextPage() unchanged.
     */
    public static void authenticate(AccountView view, MapProvider listener) {
        PageTransitions.showNextPage(ViewUtils.getParentFlipper(view),
                false, listener, new SwitchItemFactory(view, 1));
    }

    /**
     * Runs once from the constructor, so every id that setup2() and release() look up exists
     * before either of them is called. inflate() attaches the layout as children of this scroll
     * view.
     */
    private void setup(Context context) {
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
        inflate(getContext(), R.layout.account_home2, this);
    }

    /**
     * Each findViewById() result is cast and used without a null check, so the layout must keep
     * every one of these ids.
     */
    @Override
    public void release() {
        if (functionView != null)
            functionView.getButton().setOnClickListener(null);

        //-- atlas --//
        SlideSwitch aSwitch = (SlideSwitch) findViewById(R.id.slide_atlas);
        aSwitch.setListener(null);

        Button button = (Button) findViewById(R.id.button_atlas);
        button.setOnClickListener(null);

        //-- atlas-test --//
        SlideSwitch aSwitch2 = (SlideSwitch) findViewById(R.id.slide_atlas_test);
        aSwitch2.setListener(null);

        Button button2 = (Button) findViewById(R.id.button_atlas_test);
        button2.setOnClickListener(null);

        SlideSwitch sSwitch0 = (SlideSwitch) findViewById(R.id.slide_strava);
        sSwitch0.setListener(null);

        Button sButton0 = (Button) findViewById(R.id.button_strava);
        sButton0.setOnClickListener(null);

        SlideSwitch sSwitch1 = (SlideSwitch) findViewById(R.id.slide_tp);
        sSwitch1.setListener(null);

        Button sButton1 = (Button) findViewById(R.id.button_tp);
        sButton1.setOnClickListener(null);

        SlideSwitch sSwitch2 = (SlideSwitch) findViewById(R.id.slide_facebook);
        sSwitch2.setListener(null);

        Button sButton2 = (Button) findViewById(R.id.button_facebook);
        sButton2.setOnClickListener(null);

        SlideSwitch sSwitch3 = (SlideSwitch) findViewById(R.id.slide_twitter);
        sSwitch3.setListener(null);

        Button sButton3 = (Button) findViewById(R.id.button_twitter);
        sButton3.setOnClickListener(null);
    }

    @Override
    public void setup2() {
        // The function bar is optional. When it is present, its button becomes a menu button, the
        // bar is titled with the account string, and clicks go to ActionClickListener5 in mode 2.
        if (functionView != null) {
            View button = functionView.getButton();
            button.setBackgroundResource(R.drawable.i05_btn_menu);
            functionView.setTitle(R.string.account);
            button.setOnClickListener(new ActionClickListener5(this, 2));
        }

        Context context = getContext();

        Drawable chevron = ResourceUtil.getDrawable(context, R.drawable.i05_bar_grayonly_icon);
        // setCompoundDrawables() draws a drawable within its own bounds, so the bounds are set to
        // the intrinsic size here. Without this the chevron would have empty bounds and would not
        // show. The same drawable instance is reused for every button below.
        chevron.setBounds(0, 0, chevron.getIntrinsicWidth(), chevron.getIntrinsicHeight());

        AppPreferences settings = AppPreferences.INSTANCE;
        // getCredentials() must return at least one element, because accounts[0] becomes the atlas
        // button text.
        String[] accounts = settings.getCredentials();

        //-- atlas --//
        SlideSwitch aSwitch = (SlideSwitch) findViewById(R.id.slide_atlas);
        aSwitch.setChecked(settings.isAtlasAvailable());
        aSwitch.setListener(new ShareToggleListener(this, accounts, 1));

        Button button = (Button) findViewById(R.id.button_atlas);
        button.setOnClickListener(new ActionClickListener5(this, 3));

        button.setText(accounts[0]);
        button.setCompoundDrawables(null, null, chevron, null);
        ViewUtils.setBackgroundKeepPadding(button, R.drawable.window);


        //-- atlas-test --//
        String[] accounts2 = settings.getAtlasTestNames();

        SlideSwitch aSwitch2 = (SlideSwitch) findViewById(R.id.slide_atlas_test);
        // The atlas-test switch always starts unchecked, whatever is stored.
        aSwitch2.setChecked(false);
        aSwitch2.setListener(new ShareToggleListener(this, accounts2, 2));

        FrameLayout layout2a = (FrameLayout) findViewById(R.id.group_atlas_test_switch);
        layout2a.setVisibility(View.GONE);

        Button button2 = (Button) findViewById(R.id.button_atlas_test);
        button2.setOnClickListener(new ActionClickListener5(this, 4));

        button2.setText(accounts2[0]);
        button2.setCompoundDrawables(null, null, chevron, null);
        ViewUtils.setBackgroundKeepPadding(button2, R.drawable.window);

        FrameLayout layout2b = (FrameLayout) findViewById(R.id.group_atlas_test_account);
        layout2b.setVisibility(View.GONE);

        //-- hide --//
        FrameLayout layout3a = (FrameLayout) findViewById(R.id.group_atlas_main_switch);
        layout3a.setVisibility(View.GONE);

        FrameLayout layout3b = (FrameLayout) findViewById(R.id.group_atlas_main_account);
        layout3b.setVisibility(View.GONE);

        FrameLayout layout4a = (FrameLayout) findViewById(R.id.group_atlas_test_switch);
        layout4a.setVisibility(View.GONE);

        FrameLayout layout4b = (FrameLayout) findViewById(R.id.group_atlas_test_account);
        layout4b.setVisibility(View.GONE);

        //-- strava --//
        SlideSwitch sSwitch0 = (SlideSwitch) findViewById(R.id.slide_strava);
        // Each stored string is passed through XmlParser.convertToText(). Its result replaces the
        // raw value only when it is non-null; otherwise the raw value is kept.
        boolean available0 = settings.prefs.getBoolean("strava_availability", false);
        String token0 = settings.prefs.getString("strava_access_token", null);
        String text0 = XmlParser.convertToText(token0);
        if (text0 != null) {
            token0 = text0;
        }
        // Any token left after that step turns the switch off, whatever the availability flag
        // says. For example, flag true and no token gives checked, while flag true with any token
        // gives unchecked.
        if (token0 != null) {
            available0 = false;
        }
        sSwitch0.setChecked(available0);
        sSwitch0.setListener(new SwitchItemFactory(this, 6));

        Button sButton0 = (Button) findViewById(R.id.button_strava);
        sButton0.setOnClickListener(new ActionClickListener5(this, 5));

        // The Strava button shows the stored Strava account name only while isLoggedIn() is true
        // and that name is non-null. Otherwise its text is cleared.
        if (isLoggedIn() && ExternalServiceAccount.getStravaAccount() != null) {
            sButton0.setText(ExternalServiceAccount.getStravaAccount());
        } else {
            sButton0.setText(null);
        }
        sButton0.setCompoundDrawables(null, null, chevron, null);
        ViewUtils.setBackgroundKeepPadding(sButton0, R.drawable.window);

        //-- tp --//
        SlideSwitch sSwitch1 = (SlideSwitch) findViewById(R.id.slide_tp);
        boolean available1 = settings.prefs.getBoolean("tp_availability", false);
        sSwitch1.setChecked(available1);
        sSwitch1.setListener(new SwitchItemFactory(this, 7));

        Button sButton1 = (Button) findViewById(R.id.button_tp);
        sButton1.setOnClickListener(new ActionClickListener5(this, 6));

        // When a TP token is stored, the button shows a fixed completion string; the token itself
        // is never displayed.
        String token1 = settings.getTpToken();
        if (token1 != null) {
            sButton1.setText(R.string.account_authorization_complete);
        } else {
            sButton1.setText(null);
        }

        sButton1.setCompoundDrawables(null, null, chevron, null);
        ViewUtils.setBackgroundKeepPadding(sButton1, R.drawable.window);

        //-- facebook --//
        SlideSwitch sSwitch2 = (SlideSwitch) findViewById(R.id.slide_facebook);
        // The Facebook switch starts unchecked and its button text is cleared unconditionally;
        // both Facebook row groups are hidden.
        sSwitch2.setChecked(false);
        sSwitch2.setListener(new SwitchItemFactory(this, 0));

        FrameLayout layout5a = (FrameLayout) findViewById(R.id.group_facebook_switch);
        layout5a.setVisibility(View.GONE);

        Button sButton2 = (Button) findViewById(R.id.button_facebook);
        sButton2.setOnClickListener(new ActionClickListener5(this, 0));
        ActivityTracker tracker = ActivityTracker.instance;
        sButton2.setText(null);
        sButton2.setCompoundDrawables(null, null, chevron, null);
        ViewUtils.setBackgroundKeepPadding(sButton2, R.drawable.window);

        FrameLayout layout5b = (FrameLayout) findViewById(R.id.group_facebook_account);
        layout5b.setVisibility(View.GONE);

        //-- twitter --//
        String[] accounts3 = settings.getTwitterTokens();

        SlideSwitch sSwitch3 = (SlideSwitch) findViewById(R.id.slide_twitter);
        sSwitch3.setChecked(false);
        sSwitch3.setListener(new ShareToggleListener(this, accounts3, 0));

        FrameLayout layout6a = (FrameLayout) findViewById(R.id.group_twitter_switch);
        layout6a.setVisibility(View.GONE);

        Button sButton3 = (Button) findViewById(R.id.button_twitter);
        sButton3.setOnClickListener(new ActionClickListener5(this, 1));

        String accountName = null;
        // The stored Twitter account name is shown only when the first token is non-null and the
        // name, after the same convertToText() fallback, is non-null. Every other case clears the
        // button text.
        if (accounts3[0] != null) {
            String account = settings.prefs.getString("twitter_account", null);
            String text = XmlParser.convertToText(account);
            if (text != null) {
                account = text;
            }
            if (account != null) {
                account = settings.prefs.getString("twitter_account", null);
                text = XmlParser.convertToText(account);
                if (text != null) {
                    account = text;
                }
                accountName = account;
                sButton3.setText(accountName);
            } else {
                sButton3.setText(null);
            }
        } else {
            sButton3.setText(null);
        }

        sButton3.setCompoundDrawables(null, null, chevron, null);
        ViewUtils.setBackgroundKeepPadding(sButton3, R.drawable.window);

        FrameLayout layout6b = (FrameLayout) findViewById(R.id.group_twitter_account);
        layout6b.setVisibility(View.GONE);
    }

    public boolean isLoggedIn() {
        String token = AppPreferences.INSTANCE.getAuthToken();
        if (token != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The move, refresh and page-event callbacks do nothing for this screen.
     */
    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void refresh(Object arg) {
    }

    @Override
    public void onPageEvent(Object data) {
    }

    /**
     * Both window callbacks only delegate to ScrollView; clearing listeners is done in release()
     * instead.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
