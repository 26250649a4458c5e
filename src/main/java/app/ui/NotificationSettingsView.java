/*
 * Scrolling settings screen for a device's notification options: switches for incoming calls,
 * battery alert, SMS, Gmail and e-mail, a per-app messaging list, and the mail account rows. The
 * constructor inflates the layout and records how many children the scroll group starts with.
 * refresh stores the DeviceInfo once; setup2 then rebuilds the account rows after that fixed part,
 * fills or hides the messaging list, and finally calls setupWidgets. setupWidgets reads
 * functionView and settings.address, so setFunctionView and refresh must run before setup2.
 * release removes the listeners setupWidgets installed, and a receiver registered on attach and
 * unregistered on detach listens for notification listener setting updates.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.broadcast.AndroidCompatHelper;
import app.cycling.callback.PermissionHelper;
import app.compat.FragmentManagerDelegate;
import app.core.MultiRoleHelper;
import app.core2.LocalReceiverManager;
import app.core2.ViewUtils;
import app.crash.FileBrowserDialog;
import app.dialog.SimpleDialogFragment;
import app.mail.AccountValidator;
import app.res.ResourceUtil;
import app.sensor.DeviceInfo;
import app.text.FontRequestFormatter;
import app.trip2.AccountService;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.JobConfigProvider;
import app.trip2.SettingsStore;
import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.widget.CButton;
import com.fenmeno.cycling.widget.SlideSwitch;

import java.util.ArrayList;

public final class NotificationSettingsView extends ScrollView implements ScreenController
{
	/**
	 * Title bar; setupWidgets sets its title and wires its button, so it must be set before
	 * setup2.
	 */
	public FunctionView				functionView;
	
	/**
	 * Kept from the first DeviceInfo passed to refresh; its address selects the DeviceSettings
	 * read in setupWidgets.
	 */
	public DeviceInfo	settings;
	
	/**
	 * Decides in setup2 whether the messaging app list is built or its label is hidden.
	 */
	public boolean messagingAppEnabled;
	
	/**
	 * Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so its
	 * registration follows the window attachment.
	 */
	public final LocalReceiverManager receiver;
	
	public final FragmentManagerDelegate navigator;
	
	/**
	 * Set true once setup2 has appended the account rows and the add button.
	 */
	public boolean	listLoaded;

	/**
	 * Child count of group_scroll right after inflation. setup2 removes everything from this index
	 * on, so rows from a previous run go while the layout's own children stay. Example: with 6
	 * base children and 2 accounts plus the add button from the last run, the count is 9 and 3
	 * views are removed.
	 */
	public final int baseChildCount;
	
	/**
	 * Must be an AccountService, because setup2 casts it to reload and read the accounts.
	 */
	public final BaseController model;




	/**
	 * Constructor including inflating.
	 */
	public NotificationSettingsView(Context ctx, FragmentManagerDelegate navigator, BaseController model)
	{
		super(ctx);
		
		this.receiver  = new LocalReceiverManager(getContext(), "Activity");
		this.navigator = navigator;
		this.model = model;
		
		// Inflation attaches the layout to this ScrollView and must come before the findViewById
		// below.
		inflate(getContext(), R.layout.general_notification, this);
		
		// Counted before any rows are added, which is what makes the removal in setup2 leave the
		// fixed part intact.
		this.baseChildCount = ((LinearLayout)findViewById(R.id.group_scroll)).getChildCount();
	}
	
	/**
	 * Shows a dialog that asks to open the notification listener settings.
	 * @param self view that shows the dialog
	 */
	public static void promptNotificationListener(NotificationSettingsView self)
	{
		final LocalReceiverManager receiver;
		final SimpleDialogFragment sdf;
		final String scopeActivity;
		
		scopeActivity = "Activity";
		// Each prompt gets its own receiver, and that receiver is passed into the ActionHost too,
		// so the handler holds it when the dialog result arrives.
		receiver = new LocalReceiverManager(self.getContext(), scopeActivity);
		// Registered before the dialog is shown, so the result broadcast has a listener waiting.
		receiver.register("ACTION_SIMPLE_DIALOG_RESULT", new ActionHost(self, receiver, 15));
		
		receiver.registerWithSystem();

		sdf = SimpleDialogFragment.newInstance(self.getContext().getString(R.string.mes_notification_listener), self.getContext().getString(R.string.dialog_setting), self.getContext().getString(R.string.dialog_cancel));
		// Not cancelable, so the dialog closes only through its settings or cancel button.
		sdf.setCancelable(false);
		sdf.showNowIn(self.getContext(), self.navigator);;
	}
	
	/**
	 * Sets the text and click listener of the button in the given LinearLayout,
	 * and the background of the layout while keeping its padding.
	 * @param layout - The layout to manipulate
	 * @param backgroundResource - Given background resource
	 * @param buttonText - Text of button
	 * @param listener - Click listener of button
	 */
	public static void setupRow(LinearLayout layout, int backgroundResource, String buttonText, View.OnClickListener listener)
	{
		final Button b;
		final int paddingTop;
		final int paddingBottom;
		final int paddingLeft;
		final int paddingRight;
    	
    	b        = (Button)layout.findViewById(R.id.button);
		// Padding is read first because setting a background drawable can replace a view's padding
		// with the drawable's own; it is restored right after.
		paddingTop    = layout.getPaddingTop();
		paddingBottom = layout.getPaddingBottom();
		paddingLeft   = layout.getPaddingLeft();
		paddingRight  = layout.getPaddingRight();
		
		layout.setBackgroundResource(backgroundResource);
		layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		b.setText(buttonText);
		b.setOnClickListener(listener);
	}
	
	/**
	 * Builds a row with a switch for each messaging app.
	 * @param enabled Whether the notification listener is enabled
	 */
	private void setupMessagingAppList(boolean enabled)
	{
		final SettingsStore prefs = SettingsStore.INSTANCE;
		final ViewGroup group = (ViewGroup)this.findViewById(R.id.group_messaging);
		// Clears rows from an earlier call so repeated setup2 runs don't duplicate apps.
		group.removeAllViewsInLayout();
		final LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int itemHeight = getResources().getDimensionPixelSize(R.dimen.default_height);
    	final PackageManager pm = getContext().getPackageManager();
    	final ArrayList<ApplicationInfo> messagingApps = androidx.media.a_2.m(getContext());
        // Drops the Gmail entry, which has its own switch. The break right after remove matters:
        // continuing a for-each after removing from the list would throw
        // ConcurrentModificationException.
        for(ApplicationInfo ai : messagingApps)
        {
        	if("com.google.android.gm".equals(ai.packageName))
        	{// we handle this in Gmail slider
        		messagingApps.remove(ai);
        		break;
        	}
        }
	    TextView messageView = (TextView)findViewById(R.id.text_messaging);
	    // The section label shows only when at least one app is left.
	    messageView.setVisibility(messagingApps.size() > 0 ? View.VISIBLE : View.GONE);
		
        for(int i = 0; i < messagingApps.size(); i++)
        {
    		int bg;
        	ApplicationInfo ai = messagingApps.get(i);
        	LinearLayout layout = (LinearLayout)li.inflate(R.layout.button_and_switch, null);

        	// Picks a background so the rows read as one group: a single row gets the full window,
        	// otherwise top for the first, bottom for the last and center between. Example: 3 apps
        	// give top, center, bottom.
        	if(messagingApps.size() == 1)
        		bg = R.drawable.window;
        	else if(i == 0)
        		bg = R.drawable.window_top;
        	else if(messagingApps.size() == i+1)
        		bg = R.drawable.window_bottom;
        	else
        		bg = R.drawable.window_center;
        	// The row button does nothing on click; only the switch acts.
        	setupRow(layout, bg, ai.loadLabel(pm).toString(), new View.OnClickListener()
	        {
				@Override
				public void onClick(View v){}
	        });
        	
    		// the switch stores its state under the package name
        	SlideSwitch slideSwitch = (SlideSwitch)layout.findViewById(R.id.slide);
            // On only when the notification listener is enabled and the preference stored under
            // the package name is true.
            slideSwitch.setChecked(enabled && prefs.prefs.getBoolean(ai.packageName, false)); // default to false
            String key = ai.packageName;
            // The listener gets the package name as its primary key, the same key read just above.
            MultiRoleHelper permissionListener = new MultiRoleHelper(this, slideSwitch, prefs);
            permissionListener.primary = key;
            slideSwitch.setListener(permissionListener);
        	
            group.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
        }
	}
	
	/**
	 * Create the widgets for the settings view.
	 * @param enabled Whether NotificationListener has been enabled or not
	 */
	private void setupWidgets(boolean enabled)
	{
		functionView.setTitle(R.string.notification_setting);
		
		// Requires settings to be non-null, which refresh provides.
		final DeviceSettings prefs = new DeviceSettings(settings.address, 2);
		int buttonId = 0;
		
		final TextView batteryValueText = (TextView)findViewById(R.id.text_notification_value);
		int batteryValue = prefs.getBatteryLevel();

		// Only 10, 20, 30, 40 and 50 are mapped to a label; for example 30 selects percent_30.
		if(batteryValue == 10)
			buttonId = R.string.percent_10;
	    else if(batteryValue == 20)
	    	buttonId = R.string.percent_20;
		else if(batteryValue == 30)
			buttonId = R.string.percent_30;
	    else if(batteryValue == 40)
	    	buttonId = R.string.percent_40;
	    else if(batteryValue == 50)
	    	buttonId = R.string.percent_50;
		
	    batteryValueText.setText(buttonId);
		
	    final TextView intervalValueText = (TextView)findViewById(R.id.text_interval);
	    int batteryInterval = prefs.getMailFetchInterval();
		String interval = getResources().getString(R.string.min);
	    // Values 5, 10 and 15 get their number in front of the minute unit, e.g. 10 gives "10 "
	    // followed by the unit. Other values show the unit alone.
	    if(batteryInterval == 5)
		    interval = FontRequestFormatter.concat("5 ", interval);
	    else if(batteryInterval == 10)
		    interval = FontRequestFormatter.concat("10 ", interval);
	    else if(batteryInterval == 15)
		    interval = FontRequestFormatter.concat("15 ", interval);
		intervalValueText.setText(interval);
    	
		// The call and battery groups each begin a section with a top background; SMS, Gmail and
		// e-mail are middle rows. The two value buttons below close their sections with bottom
		// backgrounds.
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_incoming_call), R.drawable.window_top);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_battery_capacity_alert), R.drawable.window_top);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_sms_notification), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_gmail_notification), R.drawable.window_center);
		ViewUtils.setBackgroundKeepPadding((ViewGroup)findViewById(R.id.group_email_notification), R.drawable.window_center);
		
		//
		// set the listeners for each slide switch to handle user changes to them
		final SlideSwitch incomingCallSwitch = (SlideSwitch)findViewById(R.id.slide_incoming_call);
		incomingCallSwitch.setChecked(prefs.isPhoneStateAllowed());
		// The last argument tells the shared SwitchPermissionListener which switch it serves: 0
		// call, 1 SMS, 2 Gmail, 3 e-mail.
		incomingCallSwitch.setListener(new SwitchPermissionListener(this, incomingCallSwitch, prefs, 0));
		
		final SlideSwitch batteryCapacityAlertSwitch = (SlideSwitch)findViewById(R.id.slide_battery_capacity_alert);
	    batteryCapacityAlertSwitch.setChecked(prefs.hasSwitch(1));
		batteryCapacityAlertSwitch.setListener(new PreferenceChangeListener(this, prefs));
		
		final SlideSwitch smsSwitch = (SlideSwitch)findViewById(R.id.slide_sms_notification);
		smsSwitch.setChecked(prefs.isSmsAllowed());
		smsSwitch.setListener(new SwitchPermissionListener(this, smsSwitch, prefs, 1));
		
		final SlideSwitch gmailSwitch = (SlideSwitch)findViewById(R.id.slide_gmail_notification);
		// Shown on only when the stored 65536 bit is set, the notification listener is enabled and
		// isGmailEnabled agrees.
		gmailSwitch.setChecked(prefs.hasSwitch(65536) && enabled && AndroidCompatHelper.isGmailEnabled(getContext()));
		gmailSwitch.setListener(new SwitchPermissionListener(this, gmailSwitch, prefs, 2));
		
		final SlideSwitch emailNotificationSwitch = (SlideSwitch)findViewById(R.id.slide_email_notification);
		// Shown on only when READ_CONTACTS is granted and bit 8 is set; otherwise it starts off.
		emailNotificationSwitch.setChecked(PermissionHelper.instance.checkPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ?
      prefs.hasSwitch(8)
				: false);
		emailNotificationSwitch.setListener(new SwitchPermissionListener(this, emailNotificationSwitch, prefs, 3));
		
		final View titaniumButton = functionView.getButton();
		titaniumButton.setOnClickListener(new FunctionClickListener(this, 1));
	    titaniumButton.setBackgroundResource(R.drawable.i11_btn_back);

		final Drawable drawable = ResourceUtil.getDrawable(getContext(),R.drawable.i05_bar_grayonly_icon);
		
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// intrinsic size first; with empty bounds nothing would be drawn. The same instance is
		// used by both buttons.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		
		final Button batteryValueButton = (Button)findViewById(R.id.button_notification_value);
		batteryValueButton.setOnClickListener(new FunctionClickListener(this,2));
		batteryValueButton.setCompoundDrawables(null, null, drawable, null);
		ViewUtils.setBackgroundKeepPadding(batteryValueButton, R.drawable.window_bottom);
		
		final Button intervalButton = (Button)findViewById(R.id.button_interval);
		intervalButton.setOnClickListener(new FunctionClickListener(this,3));
		intervalButton.setCompoundDrawables(null, null, drawable, null);
		ViewUtils.setBackgroundKeepPadding(intervalButton, R.drawable.window_bottom);
	}

	@Override
	public final void onPageEvent(Object obj)
	{
	
	}



	@Override
	public final void release()
	{
		((SlideSwitch)findViewById(R.id.slide_incoming_call)).setListener(null); 
		((SlideSwitch)findViewById(R.id.slide_battery_capacity_alert)).setListener(null);
		((SlideSwitch)findViewById(R.id.slide_sms_notification)).setListener(null);
		((SlideSwitch)findViewById(R.id.slide_gmail_notification)).setListener(null);
		((SlideSwitch)findViewById(R.id.slide_email_notification)).setListener(null);

		// Clears the title bar button and the two value buttons along with the five switches
		// above.
		functionView.getButton().setOnClickListener(null);
		
		((Button)findViewById(R.id.button_notification_value)).setOnClickListener(null);
		((Button)findViewById(R.id.button_interval)).setOnClickListener(null);
	}

	@Override
	public final void refresh(Object obj)
	{
		// Only the first DeviceInfo is kept; later ones are ignored while settings is non-null.
		if(obj instanceof DeviceInfo && settings==null)
			this.settings = (DeviceInfo)obj;
		

	}

	@Override
	public final void onMove(Direction direction)
	{
	
	}



	@Override
	public final void setup2()
	{
		((AccountService)model).reloadAccounts();

		// check notification listener state
	    final boolean enabled = AndroidCompatHelper.isNotificationListenerEnabled(getContext()); 
		if(messagingAppEnabled)
		{
			setupMessagingAppList(enabled);
		}
		else
		{ // just hide the list and label
			((TextView)findViewById(R.id.text_messaging)).setVisibility(View.GONE);
		}
		
    	ViewGroup viewGroup = (LinearLayout)findViewById(R.id.group_scroll);
    	int indexWhereToStart;
    	LayoutInflater li;
		int itemHeight;
		boolean invalid;
		
		// Rows are appended after the inflated children, starting at baseChildCount.
		indexWhereToStart = baseChildCount;
		// remove the views added on the previous call
    	viewGroup.removeViews(indexWhereToStart, viewGroup.getChildCount()-indexWhereToStart);
		
    	li         = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// set the arrow drawable for the email accounts that are invalid
    	final Drawable alertArrow = ResourceUtil.getDrawable(getContext(), R.drawable.alert_arrow);
		
		alertArrow.setBounds(0, 0, alertArrow.getIntrinsicWidth(), alertArrow.getIntrinsicHeight());
		
		itemHeight = getResources().getDimensionPixelSize(R.dimen.default_height);
		
		// fill the container with a mail button and then a mail switch
		final ArrayList<MailAccount> accounts;
		
		accounts = ((AccountService)this.model).getAccounts();
		
		accounts.size();
		
		for(int i = 0; i < accounts.size(); i++)
    	{
			final MailAccount account;
			final LinearLayout layout;
			final SlideSwitch slideSwitch;
			final int bg;
			final String text;
			final MultiClickListener accountClickListener;
			
			account = accounts.get(i);
    		// A validate result of 0 marks the address invalid.
    		invalid = AccountValidator.validate(account.address) == 0;
			
			// add the button with mail address
			layout = (LinearLayout)li.inflate(R.layout.button_and_switch, null);
			// The first account row gets the top background and the rest center; the add button
			// below closes the group.
			bg = i == 0 ? R.drawable.window_top : R.drawable.window_center;
			text = account.getDisplayName();
			// Mode 7 click listener carrying the account as its target, so the row button opens
			// that account.
			accountClickListener = new MultiClickListener(this, 7);
			accountClickListener.target = account;
			setupRow(layout, bg, text, accountClickListener);
			
			// Invalid accounts get the alert arrow on their button, and their switch frame is
			// hidden below, so they can only be opened, not toggled.
			if(invalid)
			{
				final CButton b;
				
				b = (CButton)layout.findViewById(R.id.button);
				
				b.setCompoundDrawablesHalf(false);
				b.setCompoundDrawables(null, null, alertArrow, null);
			}
			
			// now add this to the group's layout
			viewGroup.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
			
			//
			// add the mail switch
			slideSwitch = (SlideSwitch)layout.findViewById(R.id.slide);
			slideSwitch.setChecked(account.enabled);
			// The switch listener holds the account whose enabled flag the switch shows.
			MailAccountViewFactory permissionChangeListener = new MailAccountViewFactory(NotificationSettingsView.this);
			permissionChangeListener.account = account;
    		slideSwitch.setListener(permissionChangeListener);
    		

			if(invalid)
			{
				final FrameLayout actual;
				
				actual = (FrameLayout)layout.findViewById(R.id.group_slide);
				actual.setVisibility(View.GONE);
			}
		}
		
		//
		// now create the button to add a new account
		
		final Drawable addDrawable;
		final FrameLayout addLayout;
		final Button b;
		final int paddingTop;
		final int paddingBottom;
		final int paddingLeft;
		final int paddingRight;
		
		addDrawable = ResourceUtil.getDrawable(getContext(),R.drawable.i05_bar_grayonly_icon);
		
		addDrawable.setBounds(0, 0, addDrawable.getIntrinsicWidth(), addDrawable.getIntrinsicHeight());
		
		addLayout = (FrameLayout)li.inflate(R.layout.two_text_button, null);
		
		// The padding is saved and restored by hand because here it sits on the button inside a
		// FrameLayout, which setupRow, taking a LinearLayout, doesn't cover.
		b        = (Button)addLayout.findViewById(R.id.button);
		paddingTop    = b.getPaddingTop();
		paddingBottom = b.getPaddingBottom();
		paddingLeft   = b.getPaddingLeft();
		paddingRight  = b.getPaddingRight();
    	
		b.setText(R.string.add_account);
		// With no accounts the add button stands alone with the full window background; otherwise
		// it is the bottom of the account group.
		b.setBackgroundResource(accounts.size() == 0 ? R.drawable.window : R.drawable.window_bottom);
		b.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// end do manual button setup

		
		b.setCompoundDrawables(null, null, addDrawable, null);
		// Disabled once 5 accounts exist; with 4 it stays enabled.
		b.setEnabled(accounts.size() < 5); // at most 5 accounts
		
		viewGroup.addView(addLayout);
		
		listLoaded = true;
		
		//
		// set the listener on the button so we can add mail accounts
		
		b.setOnClickListener(new FunctionClickListener(this,0));
			
		// Runs last, after the dynamic rows are built.
		setupWidgets(enabled);
	}
	
	/**
	 * Simplify checking permissions and requesting them.
	 * @param permissionSwitch Switch that receives result
	 * @param enabled Switch state
	 * @param permissions Permissions to be checked
	 * @param alertString formatted string used for alert dialog
	 * @param listener Switch callback
	 */
	public final void checkAndRequestPermissions(SlideSwitch permissionSwitch, boolean enabled, String[] permissions, String alertString, final FlagListener listener)
	{
		final PermissionHelper permissionHelper;
		
		permissionHelper = PermissionHelper.instance;
		
		// Granted permissions are skipped. The first missing one decides the outcome: when
		// enabling, it registers for the grant broadcast, requests every permission in the array
		// and returns without calling the listener; when disabling, the loop breaks and the
		// listener gets false. If all are granted, the listener gets enabled directly.
		for(String p: permissions)
		{
			if(permissionHelper.checkPermission(p) == PackageManager.PERMISSION_GRANTED)
			{
				continue;
			}
			
			if(enabled)
			{
				final LocalReceiverManager receiver = new LocalReceiverManager(getContext(), "Activity");
				
				// The receiver, listener, switch and alert text go to the grant handler, so the
				// switch result can be delivered once the request is answered.
				receiver.register("ACTION_PERMISSIONS_GRANTED", new FileBrowserDialog(this, receiver, listener, permissionSwitch, alertString));
				receiver.registerWithSystem();
				
				// Activity.requestPermissions exists only from API 23; below that, the method
				// returns without requesting anything or calling the listener.
				if(Build.VERSION.SDK_INT >= 23)
				{
					((MainActivity)permissionHelper.activity).requestPermissions(permissions, 8002);
				}
				return;
			}
			break;
		}

		listener.onStateChanged(enabled);
	}
	
	/**
	 * Request the permissions required for SMS to work
	 * @param smsButton SlideSwitch button that calls this function
	 * @param enabled Whether the value of smsButton is enabled
	 */
	public final void requestSmsAndContactsPermissions(SlideSwitch smsButton, boolean enabled, DeviceSettings prefs)
	{
		final PermissionHelper permissionHelper;
		String[] permissions;
		
		permissionHelper = PermissionHelper.instance;
		
		// Both permissions are checked together, and their group labels fill the alert text in
		// this order.
		permissions = new String[]
		{
			Manifest.permission.RECEIVE_SMS,
			Manifest.permission.READ_CONTACTS
		};
		
		checkAndRequestPermissions(smsButton, enabled, permissions,
				getContext().getString(
					R.string.mes_grant_permissions_alert,
					permissionHelper.getPermissionGroupLabel(permissions[0]),
					permissionHelper.getPermissionGroupLabel(permissions[1])),
			new PreferenceChangeListener(this, prefs));
	}

	@Override
	public final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		final JobConfigProvider configProvider;
		final LocalReceiverManager receiver;
		
		// Callback for notification listener setting updates, registered on the view's own
		// receiver.
		configProvider = new JobConfigProvider(19);
		receiver     = this.receiver;
		
		receiver.register("ACTION_NOTIFICATION_LISTENER_SETTINGS_UPDATE", configProvider);
		receiver.registerWithSystem();
	}
	
	// remove the receiver
	@Override
	public final void onDetachedFromWindow()
	{
		// Unregisters before the superclass detach, mirroring registration after the superclass
		// attach.
		receiver.unregisterFromSystem();
		super.onDetachedFromWindow();
	}
	
	public void setEnabledMessagingApp(boolean enabled)
	{
		// Read by setup2, so it must be set before setup2 runs.
		messagingAppEnabled = enabled;
	}
	
	public void setFunctionView(FunctionView view)
	{
		functionView = view;
	}
}
