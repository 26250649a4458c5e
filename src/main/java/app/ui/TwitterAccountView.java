/*
 * Account screen for one external service whose credentials are kept in app preferences.
 * getAccount reads the stored account name. loadData shows a non-cancellable progress dialog and
 * reinitializes loader 3 with a BackgroundLoader. onAccountRemoved overwrites the stored token,
 * secret and account, and setLoginState records availability.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.etc.XmlParser;

import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.cycling.callback.BackgroundLoader;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.intent.Utils;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;

public final class TwitterAccountView extends AccountFlipper {
   public TwitterAccountView(Context context, FragmentManagerDelegate navigator, ExternalServiceAccount account) {
      super(context, navigator, account);
      this.setup(context);
   }

   public static void showAccountError(TwitterAccountView view) {
      SimpleDialogFragment.newInstance(view.getContext().getString(R.string.mes_account_error_alert), view.getContext().getString(R.string.dialog_ok), null).showNowIn(view.getContext(), view.navigator);
   }

   private void setup(Context context) {
   }

   @Override
   public String getAccount() {
      String stored = AppPreferences.INSTANCE.prefs.getString("twitter_account", null);
      // The stored string is converted back to text. When conversion yields null the raw stored
      // value is returned, which is itself null if nothing was saved.
      String account = XmlParser.convertToText(stored);
      if(account == null) {
         return stored;
      }

      return account;
   }

   @Override
   public final View getExtraView() {
      return null;
   }

   @Override
   public int getLoginViewId() {
      return R.layout.login_twitter;
   }

   @Override
   public int getTitleStringId() {
      return R.string.account;
   }

   @Override
   public final void loadData() {
      ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(0, null, null);
      // The user cannot dismiss the dialog, so it stays up until the loader side closes it.
      dialog.setCancelable(false);
      dialog.showNowIn(this.getContext(), this.navigator);
      LoaderManagerDelegate loaderManager = this.settings.bridge;
      loaderManager.reinitializeLoader(3, null, new BackgroundLoader(this, this.getContext(), loaderManager, 3));
   }

   @Override
   public final void onAccountRemoved() {
      AppPreferences preferences = AppPreferences.INSTANCE;
      SharedPreferences.Editor editor = preferences.prefs.edit();
      // Each key is overwritten with the converted form of null rather than removed. The token
      // pair and the account name are committed in two separate writes.
      editor.putString("twitter_access_token", XmlParser.convertToBin(null));
      editor.putString("twitter_access_secret", XmlParser.convertToBin(null));
      editor.commit();
      SharedPreferences.Editor accountEditor = preferences.prefs.edit();
      accountEditor.putString("twitter_account", XmlParser.convertToBin(null));
      accountEditor.commit();
   }

   @Override
   public final void setLoginState(boolean available) {
      // Availability is stored under its own key, apart from the credential keys cleared in
      // onAccountRemoved.
      Utils.saveBoolean(AppPreferences.INSTANCE.prefs, "twitter_availability", available);
   }
}
