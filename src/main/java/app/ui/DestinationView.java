/*
 * Builds the form page for adding a new mail account or showing and deleting an existing one. The
 * caller selects the mode before setup2 runs: setMailAccount shows an existing account, and
 * setService starts a new account for one provider. setup2 reads that state, fills the fields and
 * attaches listeners and text watchers. release removes the same listener instances and hides the
 * keyboard. updateAddButton enables the add button only when the fields the current layout needs
 * are filled. setup2 needs setFunctionView and a refresh carrying DeviceInfo first, because it
 * dereferences both functionView and pageData.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.mail.Mail;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.widget.ClickDispatcher;

import app.broadcast.AndroidCompatHelper;
import app.compat.FragmentManagerDelegate;
import app.core2.ViewUtils;
import app.input.FocusListener;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;

import java.util.Objects;

public final class DestinationView extends LinearLayout implements ScreenController {
   /**
    * Set to 0 in the static initializer at the end of the class.
    */
   public static final int DEFAULT_VALUE;
   /**
    * Reset to false at the end of every refresh call.
    */
   public boolean busy;
   /**
    * True selects the second layout, which has hostname and username fields; updateAddButton then
    * checks those fields in place of a selected service.
    */
   public boolean extendedLayout;
   public FunctionView functionView;
   /**
    * Null means a new account is being entered; non-null means an existing account is shown and
    * the add button becomes a delete button.
    */
   public MailAccount mailAccount;
   /**
    * Filled by refresh; setup2 reads its address, so it must not be null by then.
    */
   public DeviceInfo pageData;
   public final BaseController settingsHost;
   /**
    * Index into Mail.PROVIDERS. A value of -1 means no service is selected.
    */
   public int serviceIndex = -1;
   public final FragmentManagerDelegate viewHost;
   /**
    * One watcher instance is shared by the email, password, hostname and username fields, and
    * release removes it by that same reference; keep it a final field so removal matches.
    */
   public final SettingTextWatcher emailWatcher = new SettingTextWatcher(this, 0);
   /**
    * Attached only to the description field, and only for an existing account.
    */
   public final SettingTextWatcher descriptionWatcher = new SettingTextWatcher(this, 1);

   public DestinationView(Context context, FragmentManagerDelegate viewHost, BaseController settingsHost, boolean extendedLayout) {
      super(context);
      this.viewHost = viewHost;
      this.settingsHost = settingsHost;
      this.setup(extendedLayout);
   }

   /**
    * Returns to the previous page of the parent flipper with the same arguments whether or not an
    * account is set.
    */
   public final void confirm() {
      if(this.mailAccount == null) {
         this.getContext();
         PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null, true, false, false);
         return;
      }

      PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(this), null, true, false, false);
   }

   private void setup(boolean extendedLayout) {
      // Orientation 1 is vertical; inflating with this view as root adds the layout's children
      // directly into it.
      this.setOrientation(1);
      View.inflate(this.getContext(), extendedLayout ? R.layout.general_notification_mail_setting2 : R.layout.general_notification_mail_setting, this);
      this.extendedLayout = extendedLayout;
   }

   /**
    * Example: in the basic layout with serviceIndex -1, email "a" and password "b", the button
    * stays disabled because no provider is chosen. In the extended layout serviceIndex is ignored,
    * and all four text fields must be non-empty.
    */
   public final void updateAddButton() {
      String email = ((EditText)this.findViewById(R.id.edit_email)).getText().toString();
      String password = ((EditText)this.findViewById(R.id.edit_password)).getText().toString();
      boolean enabled = false;
      if(this.extendedLayout) {
         String hostname = ((EditText)this.findViewById(R.id.edit_hostname)).getText().toString();
         String username = ((EditText)this.findViewById(R.id.edit_username)).getText().toString();
         if(!email.isEmpty() && !password.isEmpty() && !hostname.isEmpty() && !username.isEmpty()) {
            enabled = true;
         }
      } else if(this.serviceIndex >= 0 && !email.isEmpty() && !password.isEmpty()) {
         enabled = true;
      }

      ((Button)this.findViewById(R.id.button_add)).setEnabled(enabled);
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   @Override
   public final void onMove(Direction direction) {
      if(direction == Direction.In && this.mailAccount == null) {
         this.getContext();
      }

   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
   }

   @Override
   public final void onPageEvent(Object data) {
   }

   @Override
   public final void refresh(Object data) {
      // Data that is not DeviceInfo leaves pageData unchanged, but busy is still cleared.
      if(data instanceof DeviceInfo) {
         this.pageData = (DeviceInfo)data;
         this.getContext();
         Objects.toString(this.pageData);
      }

      this.busy = false;
   }

   @Override
   public final void setup2() {
      this.functionView.setTitle(R.string.mail_account);
      // The settings object built from the device address is handed to the back button's listener.
      DeviceSettings settings = new DeviceSettings(this.pageData.address, 2);
      View backButton = this.functionView.getButton();
      backButton.setOnClickListener(new MultiClickListener(this, settings, 6));
      backButton.setBackgroundResource(R.drawable.i11_btn_back);
      ImageView serviceImage = (ImageView)this.findViewById(R.id.image_service);
      // Resource 0 is passed when no provider is selected.
      serviceImage.setImageResource(this.serviceIndex >= 0 ? Mail.PROVIDERS[this.serviceIndex].iconRes : 0);
      // The first service hides its credential rows and shows the legacy alert.
      boolean legacyService = this.serviceIndex == 0;
      Button addButton = (Button)this.findViewById(R.id.button_add);
      addButton.setOnClickListener(new ClickDispatcher(this, 28));
      // Text and background both switch on whether an account exists, so the same button serves as
      // add (blue) or delete (red).
      addButton.setText(this.mailAccount != null ? R.string.delete_account : R.string.add_account);
      addButton.setBackgroundResource(this.mailAccount != null ? R.drawable.balloon_red : R.drawable.balloon_blue);

      EditText emailText = (EditText)this.findViewById(R.id.edit_email);
      // An existing account's address is shown read-only by making the field unfocusable.
      if(this.mailAccount != null) {
         emailText.setText(this.mailAccount.getEmailAddress());
         emailText.setFocusable(false);
      } else {
         emailText.setText(null);
         emailText.setFocusable(true);
         emailText.setFocusableInTouchMode(true);
         emailText.setEnabled(true);
         emailText.setOnFocusChangeListener(new FocusListener(this, 1));
         emailText.addTextChangedListener(this.emailWatcher);
         // Visibility 8 is GONE; the email row is hidden only for a new account on provider 0.
         if(legacyService) {
            ((TableRow)this.findViewById(R.id.group_email)).setVisibility(8);
         }
      }

      EditText passwordText = (EditText)this.findViewById(R.id.edit_password);
      boolean hidePassword;
      if(this.mailAccount != null) {
         // Example: on provider 0, an account with password "" hides the row, while one with
         // password "x" shows it read-only; for a new account on provider 0 the row is always
         // hidden.
         hidePassword = legacyService && this.mailAccount.password.isEmpty();
         passwordText.setText(this.mailAccount.password);
         passwordText.setFocusable(false);
      } else {
         passwordText.setText(null);
         passwordText.setFocusable(true);
         passwordText.setFocusableInTouchMode(true);
         passwordText.setEnabled(true);
         // The password field shares the email watcher, so typing here also drives the add
         // button's state.
         passwordText.addTextChangedListener(this.emailWatcher);
         hidePassword = legacyService;
      }

      if(hidePassword) {
         ((TableRow)this.findViewById(R.id.group_password)).setVisibility(8);
      }

      EditText descriptionText = (EditText)this.findViewById(R.id.edit_description);
      // A new account gets an empty description with no watcher attached.
      if(this.mailAccount != null) {
         descriptionText.setText(this.mailAccount.description);
         descriptionText.addTextChangedListener(this.descriptionWatcher);
      } else {
         descriptionText.setText("");
      }

      descriptionText.setFocusable(true);
      descriptionText.setFocusableInTouchMode(true);
      descriptionText.setEnabled(true);

      // The hostname field exists only in the extended layout, hence the null check.
      EditText hostnameText = (EditText)this.findViewById(R.id.edit_hostname);
      if(hostnameText != null) {
         // An existing account shows its own hostname; a new one is prefilled with the first known
         // hostname of the selected service.
         hostnameText.setText(this.mailAccount != null ? this.mailAccount.hostname
               : this.serviceIndex >= 0 ? ((String[])Mail.PROVIDERS[this.serviceIndex].hosts)[0] : null);
         hostnameText.setFocusable(true);
         hostnameText.setFocusableInTouchMode(true);
         hostnameText.setEnabled(true);
         hostnameText.addTextChangedListener(this.emailWatcher);
      }

      EditText usernameText = (EditText)this.findViewById(R.id.edit_username);
      if(usernameText != null) {
         // The username is cleared even when an existing account is shown.
         usernameText.setText(null);
         usernameText.setFocusable(true);
         usernameText.setFocusableInTouchMode(true);
         usernameText.setEnabled(true);
         usernameText.addTextChangedListener(this.emailWatcher);
      }

      TextView alertText = (TextView)this.findViewById(R.id.text_alert);
      if(alertText != null) {
         // The legacy alert appears only for an existing account on provider 0; every other case
         // clears the text.
         if(legacyService && this.mailAccount != null) {
            alertText.setText(R.string.mes_account_legacy_alert);
         } else {
            alertText.setText(null);
         }
      }

      // Only a new account recomputes enablement; an existing account leaves the delete button as
      // set above.
      if(this.mailAccount == null) {
         this.updateAddButton();
      }

   }

   @Override
   public final void release() {
      // Undoes setup2 listener by listener; the watcher fields are removed by reference, so they
      // must be the same instances that were added.
      this.functionView.getButton().setOnClickListener((OnClickListener)null);
      ((Button)this.findViewById(R.id.button_add)).setOnClickListener((OnClickListener)null);

      EditText emailText = (EditText)this.findViewById(R.id.edit_email);
      emailText.setOnFocusChangeListener((OnFocusChangeListener)null);
      emailText.removeTextChangedListener(this.emailWatcher);
      AndroidCompatHelper.hideKeyboard(this.getContext(), emailText.getWindowToken());

      EditText passwordText = (EditText)this.findViewById(R.id.edit_password);
      passwordText.setOnFocusChangeListener((OnFocusChangeListener)null);
      passwordText.removeTextChangedListener(this.emailWatcher);
      AndroidCompatHelper.hideKeyboard(this.getContext(), passwordText.getWindowToken());

      EditText descriptionText = (EditText)this.findViewById(R.id.edit_description);
      descriptionText.removeTextChangedListener(this.descriptionWatcher);
      AndroidCompatHelper.hideKeyboard(this.getContext(), descriptionText.getWindowToken());

      EditText hostnameText = (EditText)this.findViewById(R.id.edit_hostname);
      if(hostnameText != null) {
         hostnameText.removeTextChangedListener(this.emailWatcher);
         AndroidCompatHelper.hideKeyboard(this.getContext(), hostnameText.getWindowToken());
      }

      EditText usernameText = (EditText)this.findViewById(R.id.edit_username);
      if(usernameText != null) {
         usernameText.removeTextChangedListener(this.emailWatcher);
         AndroidCompatHelper.hideKeyboard(this.getContext(), usernameText.getWindowToken());
      }

   }

   public void setFunctionView(FunctionView functionView) {
      this.functionView = functionView;
   }

   /**
    * Requires a non-null account and hostname, and at least ten entries in Mail.PROVIDERS. The
    * labeled break leaves both loops at the first match, so the lowest provider index wins.
    * Example: if the hostname appears in providers 3 and 5, serviceIndex becomes 3. With no match,
    * the account's service name is looked up.
    */
   public void setMailAccount(MailAccount mailAccount) {
      Mail.MailProvider[] services = Mail.PROVIDERS;
      this.mailAccount = mailAccount;
      String hostname = mailAccount.hostname;
      // Look for the service whose known hostnames include the account's hostname.
      int index = -1;
      search:
      for(int candidate = 0; candidate < 10; ++candidate) {
         for(String name : (String[])services[candidate].hosts) {
            if(hostname.equals(name)) {
               index = candidate;
               break search;
            }
         }
      }

      this.serviceIndex = index;
      if(index < 0) {
         this.serviceIndex = Mail.indexOfProvider(this.mailAccount.service);
      }

      String service = this.mailAccount.service;
   }

   /**
    * Clears any existing account, so setup2 builds the new-account form for the provider named
    * here.
    */
   public void setService(String service) {
      this.mailAccount = null;
      this.serviceIndex = Mail.indexOfProvider(service);
   }

   static {
      // The only place DEFAULT_VALUE is assigned.
      DEFAULT_VALUE = 0;
   }
}
