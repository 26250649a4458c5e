/*
 * Builds an account settings page that is flipped in and out of a parent ViewFlipper, with the
 * service-specific login and account handling left to subclasses through the abstract hooks. The
 * caller sets the type and the shared FunctionView, then calls inflateViews, which adds the child
 * pages and wires their buttons. activate and deactivate attach and detach those listeners each
 * time the page is shown or left. Leaving the page, by the back button, a confirmed delete or
 * setAccount on a Login page, goes through checkLoginThenFinish. For a Login page this runs a
 * login check before returning to the previous flipper page.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.dialog.ConfirmDialog;
import com.fenmeno.cycling.model.AccountModel;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.ViewUtils;

public abstract class AccountSettingView2 extends ViewFlipper implements ViewFlipperChild.FlipPage {
    /**
     * Login adds login pages in front of the settings page and makes every exit run a login check
     * first; Setting shows only the settings page with its account row.
     */
    enum Type {
        Login,
        Setting
    }
    protected FragmentManager fragmentManager;
    private static final String TAG = AccountSettingView2.class.getSimpleName();
    /**
     * Shared title bar; inflateViews does nothing until setFunctionView has supplied it.
     */
    private FunctionView functionView;
    protected AccountModel accountModel;
    private boolean switchFlag;
    /**
     * Read by inflateViews to decide which pages to add, so setType must be called before
     * inflateViews.
     */
    private Type type;
    /**
     * Keeps repeated inflateViews calls from adding the pages a second time.
     */
    private boolean viewsInflated = false;


    public AccountSettingView2(Context context, FragmentManager fragmentManager, AccountModel accountModel) {
        super(context);
        this.functionView = null;
        this.fragmentManager = fragmentManager;
        this.accountModel = accountModel;
        setup(context);
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
    }

    @Override
    public void activate(){
        // Reattaches the listeners that deactivate cleared and refreshes the title and account
        // row.
        setupViews();
    }

    @Override
    public final void onAnimationFinished(ViewFlipperChild.AnimationType type) {
        // The Login-page check runs only once the page has finished sliding in, and its callback
        // does nothing.
        if (type == ViewFlipperChild.AnimationType.In) {
            if (this.type == Type.Login) {
                LoginChecker.checkLogin(this.getContext(), fragmentManager, accountModel.service, true, new LoginChecker.Callback() {
                    @Override
                    public final void onComplete() {

                    }
                });
            }
        }
    }

    @Override
    public final void prepareWithData(Object data) {}
  

    @Override
    public final void bindData(Object data){
        // Child 0 is the inflated login layout for a Login page and the settings layout for a
        // Setting page.
        setDisplayedChild(0);
    }

    /**
     * Removes the click listeners set up by {@link #setupViews()}.
     */
    @Override
    public void deactivate(){
        if (functionView != null) {
            functionView.getButton().setOnClickListener(null);
        }
        final Button buttonLogin = (Button)findViewById(R.id.button_login);
        if (buttonLogin != null) {
            buttonLogin.setOnClickListener(null);
        }
        final Button buttonDelete = (Button)findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(null);
    }

    private void setup(Context context) {
        setBackgroundColor(getResources().getColor(R.color.base));
    }
    protected abstract int getTitleStringId();
    protected abstract int getLoginViewId();
    protected abstract View createLoginView();
    protected abstract void setLoginState(boolean isLoggingIn);
    protected abstract String getAccount();
    protected abstract void clearAccountData();
    protected abstract void onLoginClick();

    /**
     * Inflates the child views once, after a function view has been set.
     */
    public final void inflateViews() {
        // Returns early if already inflated or no function view is set yet, so a later call after
        // setFunctionView still works.
        if (viewsInflated || functionView == null) return;
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Resulting child order for Login is login layout, optional subclass login view, then
        // settings; for Setting it is the settings page alone.
        if(type == Type.Login){
            View loginView = inflater.inflate(getLoginViewId(), null);
            this.addView(loginView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            loginView = createLoginView();
            if (loginView != null){
                this.addView(loginView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
        }

        final View settingView = inflater.inflate(R.layout.account_setting2, null);
        this.addView(settingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setupViews();
        viewsInflated = true;
    }

    private void setupViews() {
        if (functionView != null) {
            functionView.setTitle(getTitleStringId());
            final Button buttonBack = functionView.getButton();
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    checkLoginThenFinish();
                }
            });
            buttonBack.setBackgroundResource(ButtonStyles.IconResources.BACK);
        }
        // The login button may not exist in the inflated layouts, hence the null check.
        final Button loginButton = (Button)findViewById(R.id.button_login);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onLoginClick();
                }
            });
        }
        if (type == Type.Setting) {
            String account = getAccount();
            // With no account the account group is hidden, but setAccount is still called and
            // skips the text when given null.
            if (account == null) {
                final LinearLayout groupAccount = (LinearLayout)findViewById(R.id.group_account);
                groupAccount.setVisibility(View.GONE);
            }
            setAccount(account);
        }
        final Button buttonDelete = (Button)findViewById(R.id.button_delete);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // A fresh waiter is registered for each tap and listens for the confirm dialog's
                // result broadcast.
                final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.RECEIVER_TAG);
                final BroadcastWaiter.Listener listener = new BroadcastWaiter.Listener() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        // A missing extra reads as -1, so only an explicit 0 deletes; any other
                        // value just closes the waiter.
                        final int which = intent.getIntExtra(Actions.DialogExtras.WHICH, -1);
                        // result 0 confirms the deletion
                        if (which == 0) {
                            clearAccountData();
                            setLoginState(false);
                            checkLoginThenFinish();
                        }
                        // Unregistering on every result means each waiter handles a single dialog
                        // answer.
                        waiter.unregister();
                    }
                };
                waiter.addAction(Actions.DIALOG_RESULT, listener);
                waiter.register();
                ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                        getContext().getString(R.string.mes_account_delete_alert),
                        getContext().getString(R.string.dialog_delete),
                        getContext().getString(R.string.dialog_cancel)
                );
                confirmDialog.show(getContext(), fragmentManager);
            }
        });
    }

    private void checkLoginThenFinish() {
        // Only Login pages check the login (flag false here) and finish in the callback; Setting
        // pages return immediately.
        if (this.type == Type.Login) {
            LoginChecker.checkLogin(this.getContext(), this.fragmentManager, accountModel.service, false, new LoginChecker.Callback() {
                @Override
                public final void onComplete() {
                    finishView();
                }
            });
        } else {
            finishView();
        }
    }

    private void finishView() {
        ViewFlipperChild.showPreviousWithOptions(ViewUtils.findParentFlipper(this), null, true, false);
    }

    protected void setAccount(String account) {
        if (account != null) {
            final TextView textOfAccount = (TextView)findViewById(R.id.text_account);
            textOfAccount.setText(account);
        }
        // On a Login page, setAccount always leaves the page: a non-null account first marks the
        // login state true.
        if (this.type == Type.Login) {
            if (account != null) {
                setLoginState(true);
            }
            checkLoginThenFinish();
        }
    }

    public void setFunctionView(final FunctionView functionView) {
        this.functionView = functionView;
    }

    public void setSwitchFlag(boolean sw) {
        switchFlag = sw;
    }
}
