/*
 * Provides an abstract ViewFlipper page for one external service account, shown in either login or
 * setting mode. Subclasses supply the title, the login layout, the account text, an optional extra
 * view and the login-state handling. In login mode, inflateViews adds the login layout and any
 * extra view before the account settings layout. bindListeners then attaches SettingsClickListener
 * instances to the function view's back button, the login button and the delete button, and
 * release detaches those same listeners. setAccount fills in the account text and, in login mode,
 * returns to the previous page of the parent flipper.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;

import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.trip2.ActivityHolder;
import app.trip2.ExternalServiceAccount;

public abstract class AccountFlipper extends ViewFlipper implements ScreenController {

    /**
     * Set by inflateViews so that the child layouts are added only once per flipper.
     */
    public boolean inflated = false;
    /**
     * Must be set with setType before inflateViews, because it decides whether the login layout is
     * added at all.
     */
    public PageMode2 mode;
    public FunctionView functionView = null;
    public final ExternalServiceAccount settings;
    public final FragmentManagerDelegate navigator;

    public AccountFlipper(
            Context context,
            FragmentManagerDelegate navigator,
            ExternalServiceAccount settings
    ) {

        super(context);

        this.navigator = navigator;
        this.settings = settings;

        setup(context);
    }

    @Override
    public final void onPageEvent(Object update) {
    }

    @Override
    public final void refresh(Object response) {
        // Shows the first child. In login mode that is the login layout; otherwise it is the
        // account settings layout.
        setDisplayedChild(0);
    }

    @Override
    public final void onMove(Direction direction) {

        if (direction == Direction.In && mode == PageMode2.Login) {

            getContext();

            final ActivityHolder activity2 = settings.activity2;
        }
    }

    public void setSwitchFlag(boolean synchronousFetch) {
    }

    @Override
    public void setup2() {
        // Binds the listeners again, creating new SettingsClickListener objects that replace any
        // set earlier.
        bindListeners();
    }

    public void setType(PageMode2 type) {
        mode = type;
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    @Override
    public void release() {

        // Ensure all event listeners are removed
        if (functionView != null) {
            View button = functionView.getButton();
            button.setOnClickListener(null);
        }

        // The login button exists only in some layouts, so it is null-checked; the delete button
        // from the settings layout must be present when release runs.
        Button loginButton = findViewById(R.id.button_login);

        if (loginButton != null) {
            loginButton.setOnClickListener(null);
        }

        Button button = findViewById(R.id.button_delete);
        button.setOnClickListener(null);
    }

    private void setup(Context context) {
        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));
    }

    public final void navigateBack() {

        if (mode == PageMode2.Login) {

            getContext();

            final ActivityHolder activity2 = settings.activity2;

            final ViewFlipper flipper = ViewUtils.getParentFlipper(this);

            PageTransitions.showPreviousPage(flipper, null, true, false, false);

        } else {

            ViewFlipper flipper = ViewUtils.getParentFlipper(this);

            PageTransitions.showPreviousPage(flipper, null, true, false, false);
        }
    }

    public final void inflateViews() {

        // Does nothing until a function view is set, and does nothing on any call after the first
        // successful one.
        if (inflated == false && functionView != null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (mode == PageMode2.Login) {

                // Inflated with a null parent, so the MATCH_PARENT params passed to addView
                // replace the layout root's own params.
                View view = inflater.inflate(
                        getLoginViewId(),
                        null
                );

                addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                view = getExtraView();
                if (view != null) {
                    addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }

            View view = inflater.inflate(
                    R.layout.account_setting2,
                    null
            );

            addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Listeners are bound only after all children are added, because findViewById needs
            // the buttons to exist.
            bindListeners();

            inflated = true;
        }
    }

    /**
     * SettingsClickListener indices: 0 is the back button, 1 login, 2 delete. The delete
     * button must exist here.
     */
    public final void bindListeners() {

        if (functionView != null) {

            functionView.setTitle(getTitleStringId());

            View button = functionView.getButton();
            button.setOnClickListener(new SettingsClickListener(this, 0));
            button.setBackgroundResource(R.drawable.i11_btn_back);
        }

        Button loginButton = findViewById(R.id.button_login);
        if (loginButton != null) {
            loginButton.setOnClickListener(new SettingsClickListener(this, 1));
        }

        // In setting mode, a null account hides the account group, and setAccount is still called
        // with null, which leaves the account text unchanged.
        if (mode == PageMode2.Setting) {

            String account = getAccount();

            if (account == null) {
                LinearLayout accountGroup = findViewById(R.id.group_account);
                accountGroup.setVisibility(View.GONE);
            }

            setAccount(account);
        }

        Button button = findViewById(R.id.button_delete);
        button.setOnClickListener(new SettingsClickListener(this, 2));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setAccount(String account) {

        if (account != null) {
            final TextView field = findViewById(R.id.text_account);
            field.setText(account);
        }

        // In login mode, a non-null account sets the login state before going back; a null account
        // still goes back but does not set it.
        if (mode == PageMode2.Login) {

            if (account != null) {
                setLoginState(true);
            }

            navigateBack();
        }
    }

    /**
     * Every subclass must provide these hooks. getExtraView may return null, in which case no
     * extra page is added in login mode.
     */
    public abstract int getTitleStringId();
    public abstract int getLoginViewId();
    public abstract String getAccount();
    public abstract void setLoginState(boolean state);
    public abstract View getExtraView();
    public abstract void loadData();
    public abstract void onAccountRemoved();

}
