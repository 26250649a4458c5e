/*
 * Settings page for one external account inside a view flipper. bindData picks the account and
 * chooses Add mode, with empty editable fields and a button enabled only while both fields are
 * non-empty, or Delete mode, with the stored credentials shown read-only. In Add mode the button
 * runs the matching login call on a background loader behind a spinner and, on success, stores the
 * credentials and enables the account; in Delete mode it asks for confirmation and clears them.
 * Both paths end by returning to the previous flipper page, after a LoginChecker pass in Add mode.
 * setFunctionView must be called before bindData, which uses functionView without a null check.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DialogIcons;
import com.fenmeno.cycling.dialog.ConfirmDialog;
import com.fenmeno.cycling.model.AccountModel;
import com.fenmeno.cycling.service.AccountService;
import com.fenmeno.cycling.util.BackgroundLoaderCallbacks;
import com.fenmeno.cycling.util.BroadcastWaiter;
import com.fenmeno.cycling.util.KeyboardUtils;
import com.fenmeno.cycling.util.ViewUtils;

public class AccountSettingView extends LinearLayout implements ViewFlipperChild.FlipPage
{
  private static final String TAG = AccountSettingView.class.getSimpleName();
  
  /**
   * Set by bindData and read again when a click or background load runs, so it decides which login
   * call and which stored account are used.
   */
  Account account;
  /**
   * Set only by bindData; while it is null, the add button, the header button and the text watcher
   * take no mode-specific action.
   */
  EditMode editMode;
  
  FragmentManager fragmentManager;
  
  /**
   * Supplies the loader manager used for the login request and the login state passed to
   * LoginChecker.
   */
  AccountModel accountStore;
  
  private boolean initialized = false;
  
  /**
   * Header supplying the title and the back button; activate and deactivate check it for null,
   * bindData does not.
   */
  private FunctionView functionView = null;
  
  enum EditMode {
    Add, Delete
  }
  
  public enum Account {
    FenmenoAtlas, FenmenoAtlasTest, TrainingPeaks
  }
  
  public AccountSettingView(Context context, FragmentManager fragmentManager, AccountModel accountStore)
  {
    super(context);

    this.fragmentManager = fragmentManager;
    this.accountStore = accountStore;
    
    setup(context);
  }
  
  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
  }
  
  @Override
  protected void onDetachedFromWindow() 
  {
    super.onDetachedFromWindow();
  }
  
  /**
   * Returns to the previous flipper page without passing any data.
   */
  final void navigateBack()
  {
    ViewFlipperChild.showPreviousWithData(ViewUtils.findParentFlipper(this), null);
  }
  
  /**
   * Applies padding from dimension resources and a base background colour, then inflates the
   * account_setting layout as children of this view, so the findViewById lookups below depend on
   * that layout's ids.
   */
  private void setup(Context context) 
  {
    setOrientation(LinearLayout.VERTICAL);
    
    int paddingLeft = getResources().getDimensionPixelSize(R.dimen.account_setting_padding_left);
    int paddingTop = getResources().getDimensionPixelSize(R.dimen.account_setting_padding_top);
    int paddingRight = getResources().getDimensionPixelSize(R.dimen.account_setting_padding_right);
    int paddingBottom = getResources().getDimensionPixelSize(R.dimen.account_setting_padding_bottom);
    
    getResources().getDimensionPixelSize(R.dimen.default_margin);
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    setBackgroundColor(getResources().getColor(R.color.base));
    
    inflate(getContext(), R.layout.account_setting, this);
  }
  
  /**
   * Nothing to prepare here; all per-account setup happens in bindData.
   */
  @Override
  public void prepareWithData(Object data) 
  {
  }
  
  @Override
  public void activate()
  {
    if (functionView != null) {
      functionView.getButton().setOnClickListener(new OnClickListener() {
        
        @Override
        public void onClick(View v) {
          if (editMode == EditMode.Add) {
            LoginChecker.check(getContext(), fragmentManager,
                accountStore.loginState, false, new LoginChecker.Callback() {
                  @Override
                  public void onFinished() {
                    navigateBack();
                  }
                });
          } else {
            navigateBack();
          }
        }
      });
    }
    
    // The fields are looked up inside their table rows, which the inflated layout provides.
    final EditText accountEdit = (EditText) ((TableRow) findViewById(R.id.group_account)).findViewById(R.id.edit_account);
    final EditText passwordEdit = (EditText) ((TableRow) findViewById(R.id.group_password)).findViewById(R.id.edit_password);
    final Button button = (Button) findViewById(R.id.button_add);
    button.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v)
      {
        if (editMode == EditMode.Add) {
          final String username = accountEdit.getText().toString();
          final String password = passwordEdit.getText().toString();
          // If either field is empty the click does nothing; the text watcher normally keeps the
          // button disabled in that case anyway.
          if (!username.isEmpty() && !password.isEmpty()) {
            final ProgressDialog dialog = new ProgressDialog(getContext());
            dialog.setMessage(getContext().getString(R.string.mes_authenticating));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the spinner stays until onLoadFinished dismisses it.
            dialog.setCancelable(false);
            dialog.show();
            
            // restartLoader with id 0 replaces any earlier load with the same id, so a repeated
            // tap restarts the login instead of queuing a second one.
            accountStore.loaderManager.restartLoader(0, null, new BackgroundLoaderCallbacks(getContext()) {
              
              @Override
              public Object loadInBackground(Bundle args) {
                boolean result = false;
                if (account == Account.FenmenoAtlas) {
                  result = AccountService.loginAtlas(username, password);
                } else if (account == Account.FenmenoAtlasTest) {
                  result = AccountService.loginAtlasTest(username, password);
                } else if (account == Account.TrainingPeaks) {
                  result = AccountService.loginTrainingPeaks(username, password);
                }
                return result;
              }
              
              @Override
              public void onLoadFinished(Loader loader, Object data) {
                // The Boolean produced by loadInBackground; it is unboxed by the test in the
                // posted runnable.
                final Boolean result = (Boolean) data;
                
                // The Handler binds to the looper of the thread calling onLoadFinished, so
                // dismissal and the model updates run as a separate message there.
                new Handler().post(new Runnable() {
                  public void run() {
                    dialog.dismiss();
                    if (result) {
                      if (account == Account.FenmenoAtlas) {
                        AccountModel.setAtlasAccount(username, password);
                        AccountModel.setAtlasEnabled(true);
                      } else if (account == Account.FenmenoAtlasTest) {
                        AccountModel.setAtlasTestAccount(username, password);
                        AccountModel.setAtlasTestEnabled(true);
                      } else if (account == Account.TrainingPeaks) {
                        AccountModel.setTrainingPeaksAccount(username, password);
                        AccountModel.setTrainingPeaksEnabled(true);
                      }
                      
                      // editMode is read again at this point, so a rebind during the load changes
                      // which branch runs.
                      if (editMode == EditMode.Add) {
                        LoginChecker.check(getContext(), fragmentManager, 
                            accountStore.loginState, false, new LoginChecker.Callback() {
                              
                              @Override
                              public void onFinished() {
                                navigateBack();
                              }
                            });
                      } else {
                        navigateBack();
                      }
                    } else {
                      // On failure an error dialog with a single done button is shown and the
                      // stored account is left unchanged.
                      new Handler().post(new Runnable() {
                        public void run() {
                          ConfirmDialog.create(getContext().getString(R.string.mes_account_error_alert),
                              getContext().getString(R.string.dialog_done), null).show(getContext(), fragmentManager);
                        }
                      });
                    }
                  }
                });
              }
              
            });
          }
        } else if (editMode == EditMode.Delete) {
          // The waiter is registered before the dialog is shown so that the dialog's result
          // broadcast cannot arrive unheard.
          final BroadcastWaiter waiter = new BroadcastWaiter(getContext(), DialogIcons.DEFAULT);
          waiter.addListener(Actions.DIALOG_RESULT, new BroadcastWaiter.Listener() {
            @Override
            public void onReceive(Context context, Intent intent) {
              // Only a result of 0 clears the account; any other value, including the -1 default
              // when the extra is missing, just unregisters the waiter.
              int dialogResult = intent.getIntExtra(Actions.DialogResult.EXTRA_RESULT, -1);
              if (dialogResult == 0) {
                if (account == Account.FenmenoAtlas) {
                  AccountModel.clearAtlasAccount();
                  AccountModel.setAtlasEnabled(false);
                } else if (account == Account.FenmenoAtlasTest) {
                  AccountModel.clearAtlasTestAccount();
                  AccountModel.setAtlasTestEnabled(false);
                } else if (account == Account.TrainingPeaks) {
                  AccountModel.clearTrainingPeaksAccount();
                  AccountModel.setTrainingPeaksEnabled(false);
                }
                
                // editMode is read when the broadcast arrives rather than when the button was
                // pressed.
                if (editMode == EditMode.Add) {
                  LoginChecker.check(getContext(), fragmentManager, 
                      accountStore.loginState, false, new LoginChecker.Callback() {

                        @Override
                        public void onFinished() {
                          navigateBack();
                        }
                      });
                } else {
                  navigateBack();
                }
              }
              
              // Unregistered after any result, so each waiter serves exactly one dialog.
              waiter.unregister();
            }
          });
          
          waiter.register();
          ConfirmDialog.create(getContext().getString(R.string.mes_account_delete_alert),
              getContext().getString(R.string.dialog_delete), 
              getContext().getString(R.string.dialog_cancel)).show(getContext(), fragmentManager);
        }
      }
    });
  }
  
  /**
   * Once the page has finished sliding in and is in Add mode, LoginChecker runs with true and an
   * empty callback, so nothing follows its completion.
   */
  @Override
  public void onAnimationFinished(ViewFlipperChild.AnimationType type) 
  {
    if (type == ViewFlipperChild.AnimationType.In) {
      if (editMode == EditMode.Add) {
        LoginChecker.check(getContext(), fragmentManager, 
            accountStore.loginState, true, new LoginChecker.Callback() {
          
          @Override
          public void onFinished() {
          }
        });
      }
    }
  }
  
  /**
   * Casts the flipper data to Account, then sets the title and reads stored credentials for the
   * two Atlas accounts; index 0 is the username and index 1 the password.
   */
  @Override
  public void bindData(Object data) 
  {
    account = (Account) data;
    functionView.getButton().setBackgroundResource(
        ButtonStyles.IconResources.BACK);
    
    EditText accountEdit = (EditText) ((TableRow) findViewById(R.id.group_account)).findViewById(R.id.edit_account);
    EditText passwordEdit = (EditText) ((TableRow) findViewById(R.id.group_password)).findViewById(R.id.edit_password);
    Button button = (Button) findViewById(R.id.button_add);
    String[] accountInfo = null;
    
    if (account == Account.FenmenoAtlas) {
      functionView.setTitle(R.string.fenmeno_atlas);
      accountInfo = AccountModel.getAtlasAccount();
    } else if (account == Account.FenmenoAtlasTest) {
      functionView.setTitle(R.string.fenmeno_atlas_test);
      accountInfo = AccountModel.getAtlasTestAccount();
    }
    
    accountEdit.setText(accountInfo[0]);
    passwordEdit.setText(accountInfo[1]);
    
    // Both values present means an account is stored: the fields become unfocusable and the red
    // button, enabled at once, deletes it.
    if (accountInfo[0] != null && accountInfo[1] != null) {
      button.setBackgroundResource(R.drawable.balloon_red);
      button.setText(R.string.delete_account);
      button.setEnabled(true);
      accountEdit.setFocusable(false);
      passwordEdit.setFocusable(false);
      
      editMode = EditMode.Delete;
    } else {
      button.setBackgroundResource(R.drawable.balloon_blue);
      button.setText(R.string.add_account);
      button.setEnabled(false);
      accountEdit.setFocusable(true);
      accountEdit.setFocusableInTouchMode(true);
      accountEdit.setEnabled(true);
      passwordEdit.setFocusable(true);
      passwordEdit.setFocusableInTouchMode(true);
      passwordEdit.setEnabled(true);
      accountEdit.requestFocus();
      
      editMode = EditMode.Add;
    }
    
    // The same watcher instance is removed in deactivate, so the add and the remove match.
    accountEdit.addTextChangedListener(textWatcher);
    passwordEdit.addTextChangedListener(textWatcher);
  }
  
  @Override
  public void deactivate()
  {
    if (functionView != null) {
      functionView.getButton().setOnClickListener(null);
    }
    
    EditText accountEdit = (EditText) ((TableRow) findViewById(R.id.group_account)).findViewById(R.id.edit_account);
    accountEdit.removeTextChangedListener(textWatcher);
    KeyboardUtils.hide(getContext(), accountEdit.getWindowToken());
    
    EditText passwordEdit = (EditText) ((TableRow) findViewById(R.id.group_password)).findViewById(R.id.edit_password);
    passwordEdit.removeTextChangedListener(textWatcher);
    KeyboardUtils.hide(getContext(), passwordEdit.getWindowToken());
  }

  private TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    // Only in Add mode is the button toggled, e.g. username "a" with an empty password stays
    // disabled; in Delete mode the already enabled delete button is left alone.
    @Override
    public void afterTextChanged(Editable s) {
      if (editMode == EditMode.Add) {
        EditText accountEdit = (EditText) ((TableRow) findViewById(R.id.group_account)).findViewById(R.id.edit_account);
        EditText passwordEdit = (EditText) ((TableRow) findViewById(R.id.group_password)).findViewById(R.id.edit_password);
        
        boolean isFilled = !accountEdit.getText().toString().isEmpty() && !passwordEdit.getText().toString().isEmpty();
        final Button button = (Button) findViewById(R.id.button_add);
        button.setEnabled(isFilled);
      }
    }
    
  };

  /**
   * Must be called before bindData, which sets this view's title and back icon.
   */
  public void setFunctionView(FunctionView functionView)
  {
    this.functionView = functionView;
  }
}
