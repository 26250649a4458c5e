/*
 * Shows a vertical form with account and password fields for a map provider account, backed by
 * credentials stored in AppPreferences.INSTANCE. refresh takes the provider and loads its stored
 * pair. It switches the form to add mode (editable fields, disabled add button) or to delete mode
 * (read-only fields, enabled delete button). setup2 binds the back button and the add/delete
 * button, whose AccountActionListener receives both text fields. One NickNameWatcher observes both
 * fields, and release removes it, clears the back listener and hides the keyboard for each field.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.ViewFlipper;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;
import com.fenmeno.cycling.widget.NickNameWatcher;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.res.ResourceUtil;
import app.trip2.ActivityHolder;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;

public final class AccountSettingView extends LinearLayout implements ScreenController {

    public static final int DEFAULT_VALUE = 0;
    /**
     * One shared watcher instance lets release remove exactly the listener that refresh added to
     * each field.
     */
    public final NickNameWatcher watcher = new NickNameWatcher(this, 2);
    /**
     * Set by refresh: Add when either stored value is null, Delete when both are present. goBack
     * and onMove read it.
     */
    public ListAction mode;
    public MapProvider type;
    public final ExternalServiceAccount settings;
    public FunctionView functionView = null;
    public final FragmentManagerDelegate navigator;

    public AccountSettingView(Context context, FragmentManagerDelegate navigator, ExternalServiceAccount settings) {

        super(context);

        this.navigator = navigator;
        this.settings = settings;

        setup(context);
    }

    @Override
    public final void onPageEvent(Object update) {
    }

    @Override
    public final void refresh(Object data) {

        // data must be a MapProvider. Only FenmenoAtlas and FenmenoAtlasTest load credentials, and
        // credentials stays null for any other provider, so callers pass one of those two.
        type = (MapProvider) data;

        // functionView must be set before refresh, because it is dereferenced here without a null
        // check.
        functionView.getButton().setBackgroundResource(R.drawable.i11_btn_back);

        final TableRow accountGroup = findViewById(R.id.group_account);
        EditText accountText = accountGroup.findViewById(R.id.edit_account);

        final TableRow passwordGroup = findViewById(R.id.group_password);
        EditText passwordText = passwordGroup.findViewById(R.id.edit_password);

        Button button4 = findViewById(R.id.button_add);

        final MapProvider service = type;

        final AppPreferences store = AppPreferences.INSTANCE;

        String[] credentials = null;

        if (service == MapProvider.FenmenoAtlas) {

            functionView.setTitle(R.string.fenmeno_atlas);

            credentials = store.getCredentials();

        } else if(service == MapProvider.FenmenoAtlasTest) {

            functionView.setTitle(R.string.fenmeno_atlas_test);

            credentials = store.getAtlasTestNames();

        }

        // If the stored account is present but the password is null, the form still opens in add
        // mode, with the account text filled in.
        accountText.setText(credentials[0]);
        passwordText.setText(credentials[1]);

        if (credentials[0] == null || credentials[1] == null) {
            button4.setBackgroundResource(R.drawable.balloon_blue);
            button4.setText(R.string.add_account);
            button4.setEnabled(false);

            accountText.setFocusable(true);
            accountText.setFocusableInTouchMode(true);
            accountText.setEnabled(true);

            passwordText.setFocusable(true);
            passwordText.setFocusableInTouchMode(true);
            passwordText.setEnabled(true);

            // Focus goes to the account field so that typing starts there.
            accountText.requestFocus();

            mode = ListAction.Add;

        } else {
            button4.setBackgroundResource(R.drawable.balloon_red);
            button4.setText(R.string.delete_account);
            button4.setEnabled(true);

            // The fields become non-focusable so that the stored values are shown read-only.
            accountText.setFocusable(false);
            passwordText.setFocusable(false);

            mode = ListAction.Delete;
        }

        // The watcher is added after the stored texts are set, so filling in those values does not
        // trigger it.
        accountText.addTextChangedListener(watcher);
        passwordText.addTextChangedListener(watcher);
    }

    @Override
    public final void setup2() {

        if (functionView != null) {
            View button = functionView.getButton();
            button.setOnClickListener(new ClickDispatcher(this, 4));
        }

        // setup2 finds the same views that refresh uses, so the layout inflated in setup must
        // already be in place.
        final TableRow accountGroup = findViewById(R.id.group_account);
        EditText accountText = accountGroup.findViewById(R.id.edit_account);

        final TableRow passwordGroup = findViewById(R.id.group_password);
        EditText passwordText = passwordGroup.findViewById(R.id.edit_password);

        Button button4 = findViewById(R.id.button_add);

        button4.setOnClickListener(new AccountActionListener(this, accountText, passwordText));
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMove(Direction direction) {

        if (direction == Direction.In && mode == ListAction.Add) {

            getContext();

            final ActivityHolder activity2 = settings.activity2;
        }
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }

    @Override
    public final void release() {

        if (functionView != null) {
            View button = functionView.getButton();
            button.setOnClickListener(null);
        }

        final TableRow accountGroup = findViewById(R.id.group_account);
        EditText accountText = accountGroup.findViewById(R.id.edit_account);
        accountText.removeTextChangedListener(watcher);
        // release should run while the view is still attached, since getWindowToken returns null
        // after detachment.
        AndroidCompatHelper.hideKeyboard(getContext(), accountText.getWindowToken());

        final TableRow passwordGroup = findViewById(R.id.group_password);
        EditText passwordText = passwordGroup.findViewById(R.id.edit_password);
        passwordText.removeTextChangedListener(watcher);
        AndroidCompatHelper.hideKeyboard(getContext(), passwordText.getWindowToken());
    }

    /**
     * A static helper that returns to the previous page of the parent ViewFlipper, passing false
     * for all three flags.
     */
    public static void goBack(AccountSettingView owner) {

        if (owner.mode == ListAction.Add) {

            owner.getContext();

            final ActivityHolder activity3 = owner.settings.activity2;

            final ViewFlipper flipper = ViewUtils.getParentFlipper(owner);

            PageTransitions.showPreviousPage(flipper, null, false, false, false);

        } else {
            ViewFlipper flipper2 = ViewUtils.getParentFlipper(owner);

            PageTransitions.showPreviousPage(flipper2, null, false, false, false);
        }
    }

    private void setup(Context context) {

        this.setOrientation(LinearLayout.VERTICAL);

        Resources resources = getResources();
        int leftPadding = resources.getDimensionPixelSize(R.dimen.account_setting_padding_left);
        int topPadding = resources.getDimensionPixelSize(R.dimen.account_setting_padding_top);
        int rightPadding = resources.getDimensionPixelSize(R.dimen.account_setting_padding_right);
        int bottomPadding = resources.getDimensionPixelSize(R.dimen.account_setting_padding_bottom);
        int defaultMargin = resources.getDimensionPixelSize(R.dimen.default_margin);
        this.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        setBackgroundColor(ResourceUtil.getColor(getContext(), R.color.base));

        // Inflating with this view as the root attaches the form's views directly to this
        // LinearLayout, so the findViewById calls in the other methods find them.
        View.inflate(getContext(), R.layout.account_setting, this);
    }
}
