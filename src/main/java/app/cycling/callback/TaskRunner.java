/*
 * Runs one of many small callbacks, chosen by the integer kind, against a target and a payload
 * whose types depend on that kind. One Runnable class therefore serves BLE connection teardown,
 * mail polling, firmware-transfer timeouts, account sign-in results, map lookups, font delivery
 * and UI ticks. Each constructor fixes the kind and fills target and payload, then run() switches
 * on kind, casts both fields and calls into the owning objects, with the longer branches moved
 * into checkMail, checkTimeout and drainQueue. Kinds 4, 5 and 9 keep state in payload across runs:
 * a reusable account list, a pending task for a sequential executor, and a snapshot of the shared
 * transfer state. Any Throwable from a branch leaves run() unchanged through rethrow.
 */
package app.cycling.callback;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.common.util.concurrent.MoreExecutors;

import com.fenmeno.cycling.MainActivity;
import com.fenmeno.cycling.R;
import org.scribe.builder.api.TwitterApi;
import app.oauth.OAuthService;
import app.oauth.builder.OAuthServiceBuilder;
import org.scribe.model.Token;
import com.fenmeno.cycling.etc.XmlParser;
import com.fenmeno.cycling.mail.Mail;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.type.Destination;
import com.fenmeno.cycling.type.MailAccount;
import com.fenmeno.cycling.type.Notifications;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;

import app.trip2.AccountService;
import app.broadcast.TransferState;
import app.broadcast.DataPacketSender;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.NotificationHelper;
import app.broadcast.FirmwareTransfer;
import app.broadcast.DeviceController;
import app.broadcast.DispatchHandler;
import app.broadcast.CdtsTripSync;
import app.broadcast.TransferTask;
import app.broadcast.SyncState;
import app.trip.CommandDispatcher;
import app.trip2.AppPreferences;
import app.trip2.ExternalServiceAccount;
import app.trip2.RecordState;
import app.trip2.RideState;
import app.trip2.DeviceSettings;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.dialog.ProgressDialogFragment;
import app.dialog.SimpleDialogFragment;
import app.dialog.EditTextDialogFragment;
import app.dialog.AutoPauseDialog;
import app.core2.LocalReceiverManager;
import app.core.MultiTaskHandler;
import app.core.MultiRoleHelper;
import app.ble.GattManager;
import app.ble.GattConnection;
import app.cycling.core.MailPoller;
import app.cycling.core.MailBatch;
import app.intent.Utils;
import app.cache.ChannelSeries;
import ble.protocol.StringResolver;
import app.geo.RouteResult;
import app.places.PlaceResult;
import app.task.BlinkTask;

import app.ui.ActivityController;
import app.ui.DestinationPlanView;
import app.ui.TaskRunnable;
import app.ui.SwitchingCallback;
import app.ui.DispatchReceiver;
import app.ui.MeasuredValue;
import app.ui.AltitudePresetView;
import app.ui.TripHomeLayout;
import app.ui.ValueLoader;
import app.ui.DestinationView;
import app.ui.SettingsLoader;
import app.ui.StravaLoginView;
import app.ui.TrainingPeaksLoginView;
import app.ui.TwitterAccountView;
import app.ui.AccountAuthLoader;
import app.ui.AccountActionListener;
import app.ui.AccountSettingView;
import app.ui.MapProvider;

public final class TaskRunner implements Runnable {
	/**
	 * Selects the branch in run(). The casts of target and payload only hold for the kind the
	 * runner was built with, and a mismatch surfaces as a ClassCastException from run().
	 */
	public final int kind;
	public final Object target;
	/**
	 * Not final because drainQueue clears it after taking the queued task. For kinds 4 and 9 the
	 * object stays the same and only its contents change between runs.
	 */
	public Object payload;

	/**
	 * General constructor for kinds whose target and payload are supplied directly, in that order.
	 */
	public TaskRunner(Object target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	/** Built by ActionHost.get as the provided object and never posted, so kind -1 is not dispatched. */
	public TaskRunner(Context context, TaskConfig config) {
		this.kind = -1;
		this.target = context;
		this.payload = config;
	}

	/**
	 * Polls each enabled account once and broadcasts ACTION_MAIL_INFO for accounts that have mail
	 * dated after their batch's last timestamp. It does nothing unless the poller is started.
	 */
	private void checkMail() {
		// Renames the worker thread that runs this task, so the thread can be told apart in thread
		// dumps and logs.
		Thread.currentThread().setName("MailWatcher.Mail");
		MailPoller mailPoller = (MailPoller)target;
		if (mailPoller.started) {
			// The payload list is reused on every run, so it is cleared first to drop the previous
			// run's copies.
			ArrayList<MailAccount> accountsCopy = (ArrayList<MailAccount>)payload;
			accountsCopy.clear();
			// Clones are taken under the poller's lock, so the network fetches below work on
			// private copies without holding that lock. A null summaries list leaves the copy
			// empty, and nothing is polled.
			synchronized (mailPoller) {
				ArrayList<MailAccount> pendingAccounts = mailPoller.summaries;
				if (pendingAccounts != null) {
					for (MailAccount acct : pendingAccounts) {
						accountsCopy.add((MailAccount)acct.clone());
					}
				}
			}
			// index walks the copied accounts in order and pairs each one with the listener entry
			// at the same position. It advances for disabled accounts too, so the pairing stays
			// aligned.
			int index = 0;
			for (MailAccount account : accountsCopy) {
				if (account.enabled) {
					// Each account has its own try block, so a failing fetch skips only that
					// account and the loop goes on to the next one.
					try {
						DispatchHandler dispatchHandler = MailPoller.sharedScheduler;
						ArrayList<Mail.Summary> recentMails = new ArrayList<Mail.Summary>();
						int recentCount = 0;
						int unreadCount = 0;
						String firstHost = Mail.PROVIDERS[0].hosts[0];
						// An account whose hostname equals the first host of the first provider is
						// not fetched. Its counts stay zero, so no broadcast is sent for it.
						if (!firstHost.equals(account.hostname)) {
							Mail.Summary[] mailSummaries = Mail.fetchSummaries(account.hostname, account.port, account.user, account.password, "INBOX");
							// New mail is only counted when a listener entry exists at this
							// position. Without one, unread mail is still counted, but with zero
							// new mail nothing is broadcast.
							if (mailPoller.listeners.size() > index) {
								// The updated batch replaces the old entry, and the timestamp
								// compared below is read from this returned batch.
								MailBatch mailBatch = MailPoller.updateBatch((MailBatch)mailPoller.listeners.get(index), mailSummaries);
								mailPoller.listeners.set(index, mailBatch);
								long lastCheckTime = mailBatch.lastTimestamp;
								// Example: with five summaries, two dated after lastTimestamp and
								// three unseen, newCount is 2 and unreadCount is 3.
								for (Mail.Summary mail : mailSummaries) {
									if (mail.date > lastCheckTime) {
										LoggerService loggerService = mailPoller.logger;
										recentCount++;
										recentMails.add(mail);
									}
								}
							}
							// Unread mail is counted over every fetched summary, not only the new
							// ones.
							for (Mail.Summary mail : mailSummaries) {
								if (!mail.seen) {
									unreadCount++;
								}
							}
						}
						LoggerService loggerService = mailPoller.logger;
						// Only new mail triggers the broadcast; unread mail alone never does.
						if (recentCount > 0) {
							Intent intent = new Intent("ACTION_MAIL_INFO");
							intent.putExtra("newCount", recentCount);
							intent.putExtra("unreadCount", unreadCount);
							// Receivers read the extras newCount, unreadCount and
							// newMailSummaries.
							intent.putParcelableArrayListExtra("newMailSummaries", recentMails);
							AndroidCompatHelper.getLocalBroadcaster(mailPoller.logger).sendBroadcast(intent);
						}
					} catch (Exception e) {
						LoggerService loggerService = mailPoller.logger;
						e.getMessage();
					}
				}
				index++;
			}
		}
	}

	/**
	 * Entry point for kind 5; it only delegates to drainQueue.
	 */
	private void runOrReset() {
		drainQueue();
	}

	// Retries the current transfer step once it has made no progress for more than ten seconds.
	private void checkTimeout() {
		DataPacketSender sender = (DataPacketSender)target;
		TransferState localState = (TransferState)payload;
		boolean active;
		long updatedAt;
		// The shared state is copied into the private payload under its lock. This makes active,
		// status and updatedAt one consistent snapshot even while the sender updates them.
		synchronized (sender.state) {
			TransferState shared = sender.state;
			active = localState.active = shared.active;
			localState.status = shared.status;
			updatedAt = localState.updatedAt = shared.updatedAt;
		}
		// Nothing happens while no transfer is active, or while no update time has been recorded
		// yet (updatedAt of zero).
		if (active && updatedAt > 0L) {
			// elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not
			// shift the timeout. Example: updatedAt 50000 and now 61500 give 11500 ms, which
			// passes the check, and elapsedMs / 1000 truncates to 11 seconds.
			long elapsedMs = SystemClock.elapsedRealtime() - ((TransferState)payload).updatedAt;
			if (elapsedMs > 10000L) {
				LoggerService loggerService = sender.service;
				String summary = String.format("%d秒経過", Long.valueOf(elapsedMs / 1000L));
				CommandDispatcher listener = sender.listener;
				int state = ((TransferState)payload).status;
				// Status 0 resends the current payload.
				if (state == 0) {
					loggerService = sender.service;
					byte headByte = sender.payload[0];
					sender.sendPayload();
					return;
				}
				// Status 1 resends the data blocks.
				if (state == 1) {
					sender.sendBlocks();
					return;
				}
				// Status 2 replaces the payload with the single byte 3 and sends it. Any other
				// status value does nothing.
				if (state == 2) {
					sender.payload = new byte[]{3};
					sender.sendPayload();
					listener = sender.listener;
					if (listener != null) {
						FirmwareTransfer firmwareLoader = (FirmwareTransfer)listener.target;
						// The started flag makes this follow-up happen once, even when the timeout
						// fires again. It posts a BlinkTask of kind 17 to the controller's handler
						// with a one-second delay.
						if (!firmwareLoader.started) {
							firmwareLoader.started = true;
							firmwareLoader.controller.handler.postDelayed(new BlinkTask(listener, 17), 1000L);
						}
					}
				}
			}
		}
	}

	// Hands the queued task to the sequential executor from the served library, which runs its
	// tasks one at a time in order; a task's RuntimeException is logged there.
	public void drainQueue() {
		// The task is taken and payload cleared before executing, so a second call does nothing
		// unless a new task is stored first. A null payload is simply skipped.
		Runnable task = (Runnable)payload;
		payload = null;
		if (task != null) {
			((Executor)target).execute(task);
		}
	}

	@Override
	public final void run() {
		// Every branch casts target and payload to the types its kind requires. The catch passes
		// any Throwable on unchanged.
		try {
			switch (kind) {
				// Strava sign-in result. The payload holds at least three strings: access token,
				// refresh token and account name. The progress dialog is dismissed before they are
				// stored.
				case 0: {
					DataLoader dataLoader = (DataLoader)this.target;
					MainActivity mainActivity = (MainActivity)dataLoader.owner;
					FragmentManagerDelegate fragmentManagerDelegate = (FragmentManagerDelegate)dataLoader.extra;
					ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.find(mainActivity, fragmentManagerDelegate);
					if (progressDialogFragment != null) {
						progressDialogFragment.dismissIn(mainActivity, fragmentManagerDelegate);
					}
					AppPreferences prefs = AppPreferences.INSTANCE;
					String[] sArr = (String[])this.payload;
					SharedPreferences.Editor editor = prefs.prefs.edit();
					// The access token is converted with XmlParser.convertToBin and committed
					// synchronously before the refresh token and account are set through
					// AppPreferences.
					editor.putString("strava_access_token", XmlParser.convertToBin(sArr[0]));
					editor.commit();
					prefs.setStravaRefreshToken(sArr[1]);
					prefs.setStravaAccount(sArr[2]);
					// A non-null account name runs setupLayout on the owning activity; a null one
					// runs checkStravaAccount instead.
					if (sArr[2] != null) {
						MainActivity current = MainActivity.instance;
						mainActivity.setupLayout();
					} else {
						MainActivity current = MainActivity.instance;
						mainActivity.checkStravaAccount();
					}
					return;
				}
				case 1: {
					((GattManager)this.target).connections.closeByAddress((String)this.payload);
					return;
				}
				case 2: {
					MultiRoleHelper helper = (MultiRoleHelper)this.target;
					BluetoothDevice device = (BluetoothDevice)this.payload;
					String deviceAddress = device.getAddress();
					ArrayList connections = (ArrayList)helper.secondary;
					// The list is locked so no other thread changes it during the search. Only the
					// first connection with a matching address is closed and cleaned up, and then
					// the branch returns.
					synchronized (connections) {
						Iterator iterator = ((ArrayList)helper.secondary).iterator();
						while (iterator.hasNext()) {
							GattConnection conn = (GattConnection)iterator.next();
							BluetoothGatt gatt = conn.gatt;
							if (deviceAddress.equals(gatt.getDevice().getAddress())) {
								gatt.close();
								helper.cleanupConnection(conn, device);
								device.getAddress();
								device.getName();
								return;
							}
						}
					}
					return;
				}
				case 3: {
					((BluetoothGatt)this.payload).close();
					return;
				}
				case 4: {
					checkMail();
					return;
				}
				case 5: {
					runOrReset();
					return;
				}
				case 6: {
					// Kinds 6 and 7 differ only in which path field is set and which SyncState is
					// entered: DFU with dfuPath here, MCU with mcuPath below.
					CdtsTripSync cdtsSync = ((TransferTask)this.target).controller;
					NotificationHelper notificationHelper = cdtsSync.listener;
					LocalReceiverManager localReceiverManager = new LocalReceiverManager(cdtsSync.service, "i");
					// sendInfoFlag is cleared before resetFlags runs, and startNotification reads
					// it afterwards, so the notification gets whatever value resetFlags leaves.
					cdtsSync.sendInfoFlag = false;
					CommandDispatcher dispatcher = cdtsSync.dispatcher;
					if (dispatcher != null) {
						dispatcher.sendKeepScreen(true);
					}
					cdtsSync.resetFlags();
					notificationHelper.startNotification(1, cdtsSync.sendInfoFlag);
					// Path and state are set before sendTimeSync, so that call sees them.
					// Receivers are registered only when sendTimeSync returns true.
					cdtsSync.dfuPath = (String)this.payload;
					cdtsSync.state = SyncState.DFU;
					if (cdtsSync.sendTimeSync()) {
						cdtsSync.registerReceivers(localReceiverManager, notificationHelper);
					}
					return;
				}
				case 7: {
					CdtsTripSync cdtsSync = ((TransferTask)this.target).controller;
					NotificationHelper notificationHelper = cdtsSync.listener;
					LocalReceiverManager localReceiverManager = new LocalReceiverManager(cdtsSync.service, "i");
					cdtsSync.sendInfoFlag = false;
					CommandDispatcher dispatcher = cdtsSync.dispatcher;
					if (dispatcher != null) {
						dispatcher.sendKeepScreen(true);
					}
					cdtsSync.resetFlags();
					notificationHelper.startNotification(1, cdtsSync.sendInfoFlag);
					cdtsSync.mcuPath = (String)this.payload;
					cdtsSync.state = SyncState.MCU;
					if (cdtsSync.sendTimeSync()) {
						cdtsSync.registerReceivers(localReceiverManager, notificationHelper);
					}
					return;
				}
				case 8: {
					((DeviceController)this.target).resetDevice();
					FirmwareTransfer.sendNext((FirmwareTransfer)this.payload);
					return;
				}
				case 9: {
					checkTimeout();
					return;
				}
				case 10:
				case 12: {
					// Recreation goes through the library's public API.
					ActivityCompat.recreate((Activity)this.target);
					return;
				}
				case 11: {
					((Application)this.payload).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)this.target);
					return;
				}
				case 13: {
					SettingsLoader settingsLoader = (SettingsLoader)this.target;
					StravaLoginView stravaLoginView = (StravaLoginView)settingsLoader.view;
					ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.find(stravaLoginView.getContext(), stravaLoginView.navigator);
					if (progressDialogFragment != null) {
						progressDialogFragment.dismissIn(stravaLoginView.getContext(), stravaLoginView.navigator);
					}
					// Unboxing needs a non-null Boolean payload; a null throws
					// NullPointerException, which the catch rethrows. True shows the stored
					// account on child 2. False returns to child 0 and shows the account error
					// dialog.
					if ((Boolean)this.payload) {
						stravaLoginView.setAccount(ExternalServiceAccount.getStravaAccount());
						stravaLoginView.setDisplayedChild(2);
					} else {
						int requestCode = StravaLoginView.DEFAULT_REQUEST;
						stravaLoginView.setDisplayedChild(0);
						SimpleDialogFragment.newInstance(stravaLoginView.getContext().getString(R.string.mes_account_error_alert),
								stravaLoginView.getContext().getString(R.string.dialog_done), null).showNowIn(stravaLoginView.getContext(), stravaLoginView.navigator);
					}
					return;
				}
				case 14: {
					SettingsLoader settingsLoader = (SettingsLoader)this.target;
					TrainingPeaksLoginView loginView = (TrainingPeaksLoginView)settingsLoader.view;
					ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.find(loginView.getContext(), loginView.navigator);
					if (progressDialogFragment != null) {
						progressDialogFragment.dismissIn(loginView.getContext(), loginView.navigator);
					}
					// The timer is cancelled before branching, so it stops on both outcomes.
					loginView.cancelTimer();
					if ((Boolean)this.payload) {
						// On success the login state is set, the account is cleared and child 2 is
						// shown.
						loginView.setLoginState(true);
						loginView.setAccount(null);
						loginView.setDisplayedChild(2);
					} else {
						int mode = TrainingPeaksLoginView.MODE_NONE;
						loginView.setDisplayedChild(0);
						TrainingPeaksLoginView.showAccountError(loginView);
					}
					return;
				}
				case 15: {
					BackgroundLoader backgroundLoader = (BackgroundLoader)this.target;
					TwitterAccountView accountView = (TwitterAccountView)backgroundLoader.source;
					ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.find(accountView.getContext(), accountView.navigator);
					if (progressDialogFragment != null) {
						progressDialogFragment.dismissIn(accountView.getContext(), accountView.navigator);
					}
					Token requestToken = (Token)this.payload;
					// A non-null request token starts the PIN flow. The authorization URL opens
					// through ACTION_VIEW, a receiver waits for ACTION_EDITTEXT_DIALOG_RESULT with
					// a MultiTaskHandler that keeps the token, and an input dialog asks for the
					// PIN.
					if (requestToken != null) {
						Context viewContext = accountView.getContext();
						String[] credentials = {AndroidCompatHelper.serverBaseUrl, AndroidCompatHelper.userIdKey};
						OAuthService oauthService = new OAuthServiceBuilder().provider(TwitterApi.class).apiKey(credentials[0]).apiSecret(credentials[1]).build();
						viewContext.startActivity(new Intent("android.intent.action.VIEW",
								Uri.parse(oauthService.getAuthorizationUrl(requestToken))));
						LocalReceiverManager localReceiverManager = new LocalReceiverManager(accountView.getContext(), "Activity");
						localReceiverManager.register("ACTION_EDITTEXT_DIALOG_RESULT", new MultiTaskHandler(accountView, requestToken, localReceiverManager, 2, false));
						// The receiver is registered before the dialog appears, so it is already
						// in place when the dialog's result is sent.
						localReceiverManager.registerWithSystem();
						String message = accountView.getContext().getString(R.string.mes_input_pin);
						String okText = accountView.getContext().getString(R.string.dialog_ok);
						String cancelText = accountView.getContext().getString(R.string.dialog_cancel);
						EditTextDialogFragment editTextDialog = new EditTextDialogFragment();
						Bundle bundle = new Bundle();
						bundle.putString("message", message);
						bundle.putString("button1", okText);
						bundle.putString("button2", cancelText);
						bundle.putInt("inputType", 3);
						bundle.putString("text", null);
						editTextDialog.setArguments(bundle);
						Context dialogContext = accountView.getContext();
						String tagKey = StringResolver.tagKey;
						// The tag is resolved from StringResolver.tagKey and used by both calls
						// below; the second call resolves the same key again.
						String tag = StringResolver.resolve(dialogContext, tagKey);
						FragmentManagerDelegate fragmentManager = accountView.navigator;
						androidx.media.a_2.i(fragmentManager, tag);
						androidx.media.a_2.Q(editTextDialog, fragmentManager, StringResolver.resolve(dialogContext, tagKey));
					} else {
						TwitterAccountView.showAccountError(accountView);
					}
					return;
				}
				case 16: {
					DataLoader dataLoader = (DataLoader)this.target;
					TwitterAccountView accountView = (TwitterAccountView)dataLoader.owner;
					ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.find(accountView.getContext(), accountView.navigator);
					if (progressDialogFragment != null) {
						progressDialogFragment.dismissIn(accountView.getContext(), accountView.navigator);
					}
					Token taskResponse = (Token)this.payload;
					// With a token, a non-cancelable progress dialog is shown and loader 3 starts
					// with a SettingsLoader holding that token. A null token shows the account
					// error instead.
					if (taskResponse != null) {
						ProgressDialogFragment loadingDialog = ProgressDialogFragment.newInstance(0, null, null);
						loadingDialog.setCancelable(false);
						loadingDialog.showNowIn(accountView.getContext(), accountView.navigator);
						LoaderManagerDelegate loadManager = accountView.settings.bridge;
						loadManager.startLoader(3, null, new SettingsLoader(accountView, accountView.getContext(), taskResponse, loadManager, 2));
					} else {
						TwitterAccountView.showAccountError(accountView);
					}
					return;
				}
				case 17: {
					SettingsLoader settingsLoader = (SettingsLoader)this.target;
					TwitterAccountView accountView = (TwitterAccountView)settingsLoader.view;
					ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.find(accountView.getContext(), accountView.navigator);
					if (progressDialogFragment != null) {
						progressDialogFragment.dismissIn(accountView.getContext(), accountView.navigator);
					}
					String accountInput = (String)this.payload;
					// A non-null account name means sign-in worked. The token and secret come from
					// the loader's input Token; they and the account name are converted with
					// XmlParser.convertToBin and committed. The account is then shown on child 1.
					if (accountInput != null) {
						Token authResult = (Token)settingsLoader.input;
						String token = authResult.getToken();
						String secret = authResult.getSecret();
						AppPreferences prefs = AppPreferences.INSTANCE;
						SharedPreferences.Editor editor = prefs.prefs.edit();
						editor.putString("twitter_access_token", XmlParser.convertToBin(token));
						editor.putString("twitter_access_secret", XmlParser.convertToBin(secret));
						editor.commit();
						SharedPreferences.Editor accountEditor = prefs.prefs.edit();
						accountEditor.putString("twitter_account", XmlParser.convertToBin(accountInput));
						accountEditor.commit();
						accountView.setAccount(accountInput);
						accountView.setDisplayedChild(1);
					} else {
						TwitterAccountView.showAccountError(accountView);
					}
					return;
				}
				case 18: {
					AccountAuthLoader authLoader = (AccountAuthLoader)this.target;
					// The progress dialog is dismissed first, whatever the outcome.
					authLoader.progressDialog.dismiss();
					if ((Boolean)this.payload) {
						AccountActionListener listener = authLoader.owner;
						AccountSettingView settingView = listener.owner;
						String username = authLoader.userName;
						String password = authLoader.password;
						MapProvider accountType = settingView.type;
						AppPreferences prefs = AppPreferences.INSTANCE;
						// Credentials are saved under keys chosen by the view's provider type. The
						// two atlas types commit account and password separately and then set an
						// availability flag. TrainingPeaks commits both in one edit. Any other
						// type saves nothing but still goes back.
						if (accountType == MapProvider.FenmenoAtlas) {
							SharedPreferences.Editor editor = prefs.prefs.edit();
							editor.putString("fenmeno_atlas_account", XmlParser.convertToBin(username));
							editor.commit();
							SharedPreferences.Editor passwordEditor = prefs.prefs.edit();
							passwordEditor.putString("fenmeno_atlas_password", XmlParser.convertToBin(password));
							passwordEditor.commit();
							Utils.saveBoolean(prefs.prefs, "fenmeno_atlas_availability", true);
						} else if (accountType == MapProvider.FenmenoAtlasTest) {
							SharedPreferences.Editor editor = prefs.prefs.edit();
							editor.putString("fenmeno_atlas_test_account", XmlParser.convertToBin(username));
							editor.commit();
							SharedPreferences.Editor passwordEditor = prefs.prefs.edit();
							passwordEditor.putString("fenmeno_atlas_test_password", XmlParser.convertToBin(password));
							passwordEditor.commit();
							Utils.saveBoolean(prefs.prefs, "fenmeno_atlas_test_availability", true);
						} else if (accountType == MapProvider.TrainingPeaks) {
							SharedPreferences.Editor editor = prefs.prefs.edit();
							editor.putString("tp_account", XmlParser.convertToBin(username));
							editor.putString("tp_password", XmlParser.convertToBin(password));
							editor.commit();
							ExternalServiceAccount.setTrainingPeaksAvailability(true);
						}
						AccountSettingView.goBack(listener.owner);
					} else {
						// A failed login posts a BlinkTask of kind 22, wrapping this runner, to
						// the main looper.
						new Handler(Looper.getMainLooper()).post(new BlinkTask(this, 22));
					}
					return;
				}
				case 19: {
					SettingsLoader settingsLoader = (SettingsLoader)this.target;
					DestinationPlanView planView = (DestinationPlanView)settingsLoader.view;
					AutoPauseDialog progressResult = AutoPauseDialog.find(planView.getContext(), planView.host);
					if (progressResult != null) {
						progressResult.dismiss(planView.getContext(), planView.host);
					}
					planView.getContext();
					RouteResult route = (RouteResult)this.payload;
					int routeCode = route.responseCode;
					planView.getContext();
					// The route is accepted only when its message is exactly OK. The destination
					// then takes its coordinates from the loader's LatLng input and its name from
					// route.result, with no address.
					if ("OK".equals(route.message)) {
						planView.getContext();
						String routeName = route.result;
						Destination destination = new Destination();
						LatLng routeLatLng = (LatLng)settingsLoader.input;
						destination.latitude = routeLatLng.latitude;
						destination.longitude = routeLatLng.longitude;
						destination.address = null;
						destination.name = routeName;
						DestinationPlanView.showDestinationMarker(planView, destination, true, true);
					} else {
						DestinationPlanView.showNavigationApiError(planView);
					}
					return;
				}
				case 20: {
					DataLoader dataLoader = (DataLoader)this.target;
					DestinationPlanView planView = (DestinationPlanView)dataLoader.owner;
					AutoPauseDialog progressResult = AutoPauseDialog.find(planView.getContext(), planView.host);
					if (progressResult != null) {
						progressResult.dismiss(planView.getContext(), planView.host);
					}
					planView.getContext();
					PlaceResult placeResult = (PlaceResult)this.payload;
					int placeCode = placeResult.responseCode;
					planView.getContext();
					// Unlike the route check, this calls status.equals, so a null status throws
					// NullPointerException.
					if (placeResult.status.equals("OK")) {
						planView.getContext();
						ChannelSeries[] channelSeriesArray = placeResult.places;
						int seriesLength = channelSeriesArray.length;
						// isSingle is true only for exactly one place, and it is passed as both
						// flags of showDestinationMarker. Places with a null name are skipped, and
						// fitMapToMarkers still runs when every place was skipped or the array is
						// empty.
						boolean isSingle = channelSeriesArray.length == 1;
						for (int seriesIndex = 0; seriesIndex < channelSeriesArray.length; seriesIndex++) {
							if ((String)channelSeriesArray[seriesIndex].first != null) {
								planView.getContext();
								ChannelSeries series = channelSeriesArray[seriesIndex];
								String seriesName = (String)series.first;
								LatLng location = (LatLng)series.second;
								Destination newDest = new Destination();
								newDest.latitude = location.latitude;
								newDest.longitude = location.longitude;
								// Every marker gets the loader's argument as its address.
								newDest.address = (String)dataLoader.argument;
								newDest.name = seriesName;
								DestinationPlanView.showDestinationMarker(planView, newDest, isSingle, isSingle);
							} else {
								planView.getContext();
							}
						}
						DestinationPlanView.fitMapToMarkers(planView);
					} else {
						DestinationPlanView.showNavigationApiError(planView);
					}
					return;
				}
				case 21: {
					SettingsLoader settingsLoader = (SettingsLoader)this.target;
					AltitudePresetView presetView = (AltitudePresetView)settingsLoader.view;
					presetView.getContext();
					MeasuredValue elevationResult = (MeasuredValue)this.payload;
					int elevationCode = elevationResult.index;
					presetView.getContext();
					if ("OK".equals(elevationResult.label)) {
						TextView altitudeButton = presetView.altitudeButton;
						float elevationHeight = elevationResult.scale;
						// With feetUnits set, the value is divided by 0.3048 and the int cast
						// truncates: 100 becomes 328.08, shown as 328. Without it, 100 is shown as
						// 100.
						altitudeButton.setText(String.valueOf((int)(presetView.feetUnits ? elevationHeight / 0.3048F : elevationHeight)));
						// The preset is saved only after the button shows the new value.
						AltitudePresetView.savePresetAltitude(presetView);
					} else {
						SimpleDialogFragment.newInstance(presetView.getContext().getString(R.string.mes_altitude_preset_api_error),
								presetView.getContext().getString(R.string.dialog_ok), null).showNowIn(presetView.getContext(), presetView.dataSource);
					}
					return;
				}
				case 22: {
					ValueLoader loadManager = (ValueLoader)this.target;
					DestinationView accountView = loadManager.owner;
					ProgressDialogFragment progressResult = ProgressDialogFragment.find(accountView.getContext(), accountView.viewHost);
					if (progressResult != null) {
						progressResult.dismissIn(accountView.getContext(), accountView.viewHost);
					}
					String serviceOpsResult = (String)this.payload;
					// A non-null payload string becomes the account hostname; null shows the
					// account error dialog.
					if (serviceOpsResult != null) {
						DeviceSettings deviceSettingsResult = new DeviceSettings(accountView.pageData.address, 2);
						Mail.MailProvider accountInfo = Mail.PROVIDERS[accountView.serviceIndex];
						String userName = loadManager.password;
						String secret = loadManager.secret;
						String protocol;
						// The protocol comes from the loader's endpoint only in the extended
						// layout; otherwise it is imap.
						if (accountView.extendedLayout) {
							protocol = loadManager.endpoint;
						} else {
							protocol = "imap";
						}
						Notifications notificationsResult = deviceSettingsResult.buildNotifications();
						MailAccount mailAccountResult = new MailAccount();
						mailAccountResult.service = accountInfo.name;
						mailAccountResult.user = userName;
						mailAccountResult.password = secret;
						mailAccountResult.address = loadManager.url;
						mailAccountResult.protocol = protocol;
						mailAccountResult.hostname = serviceOpsResult;
						// port is -1 when the secret is empty, otherwise the provider's port. For
						// example, with a non-empty secret and a provider port of 993, the account
						// gets 993.
						mailAccountResult.port = secret.isEmpty() ? -1 : accountInfo.port;
						mailAccountResult.enabled = true;
						AccountService settingsAccount = (AccountService)accountView.settingsHost;
						// When addAccount returns false, nothing is saved and the dialog built
						// from mes_existing_account_error_alert is shown. When it returns true,
						// accounts are saved, notifications are saved asynchronously, and the view
						// confirms.
						if (settingsAccount.addAccount(mailAccountResult)) {
							settingsAccount.saveAccounts();
							settingsAccount.saveNotificationsAsync(notificationsResult);
							accountView.confirm();
						} else {
							SimpleDialogFragment.newInstance(accountView.getContext().getString(R.string.mes_existing_account_error_alert),
									accountView.getContext().getString(R.string.dialog_ok), null).showNowIn(accountView.getContext(), accountView.viewHost);
						}
					} else {
						SimpleDialogFragment.newInstance(accountView.getContext().getString(R.string.mes_account_error_alert),
								accountView.getContext().getString(R.string.dialog_ok), null).showNowIn(accountView.getContext(), accountView.viewHost);
					}
					return;
				}
				case 23: {
					((DispatchReceiver)this.target).dispatchIntent((Intent)this.payload);
					return;
				}
				case 24: {
					((DispatchReceiver)this.target).dispatchIntent((Intent)this.payload);
					return;
				}
				case 25: {
					RecordState recordState = RideState.INSTANCE.state;
					TripHomeLayout homeLayout = (TripHomeLayout)this.target;
					// Outside Run and Pause the colon is held at true. While recording it flips on
					// each tick, so starting from true it goes false, true, false. valuesHidden
					// flips on every tick regardless of state.
					if (recordState != RecordState.Run && recordState != RecordState.Pause) {
						homeLayout.blinkColon = true;
					} else {
						homeLayout.blinkColon ^= true;
					}
					homeLayout.valuesHidden ^= true;
					TaskRunnable eventHandler = homeLayout.eventHandler;
					((Handler)this.payload).post(eventHandler);
					return;
				}
				case 26: {
					((DispatchReceiver)this.target).dispatchIntent((Intent)this.payload);
					return;
				}
				case 27: {
					((Dialog)this.payload).dismiss();
					ActivityController.onDialogDismissed((ActivityController)this.target);
					return;
				}
				case 28: {
					((Dialog)this.payload).dismiss();
					// The controller is reached through TaskRunnable.target, a SettingsLoader
					// whose view is the controller.
					ActivityController.onDialogDismissed((ActivityController)((SettingsLoader)((TaskRunnable)this.target).target).view);
					return;
				}
				default: {
					// Every kind not matched above lands here. The payload is a SwitchingCallback
					// whose target may be a FontCallback; that callback receives target as the
					// Typeface, and a null callback makes this a no-op.
					ResourcesCompat.FontCallback fontCallback = (ResourcesCompat.FontCallback)((SwitchingCallback)this.payload).target;
					if (fontCallback != null) {
						fontCallback.onFontRetrieved((Typeface)this.target);
					}
					return;
				}
			}
		}
		catch (Throwable localException) {
			// The throw statement satisfies the compiler, while rethrow itself throws the original
			// throwable before returning.
			throw rethrow(localException);
		}
	}

	@Override
	public String toString() {
		switch (kind) {
		case 5: {
			// While a task is queued the text shows that task; otherwise it shows the executor.
			Runnable task = (Runnable)this.payload;
			return task != null ? "SequentialExecutorWorker{running=" + task + "}"
					: "SequentialExecutorWorker{executor=" + this.target + "}";
		}
		default:
			return super.toString();
		}
	}

	/**
	 * Takes payload before target. The boolean only gives this overload a distinct signature.
	 */
	public TaskRunner(Object payload, Object target, int kind, boolean swapped) {
		this.kind = kind;
		this.payload = payload;
		this.target = target;
	}

	public TaskRunner(Object target, Object extra, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	/**
	 * Kind 4 mail poll, with a fresh list that each run reuses as the scratch copy of the
	 * accounts.
	 */
	public TaskRunner(MailPoller mailPoller, int variant) {
		this.kind = 4;
		this.target = mailPoller;
		this.payload = new ArrayList<>();
	}

	/**
	 * payload starts null, so drainQueue does nothing until a task is stored in it.
	 */
	public TaskRunner(Executor executor) {
		this.kind = 5;
		this.target = MoreExecutors.newSequentialExecutor(executor);
	}

	/**
	 * Kind 9 gets its own TransferState to hold snapshots of the sender's shared state.
	 */
	public TaskRunner(DataPacketSender sender) {
		this.kind = 9;
		this.target = sender;
		this.payload = new TransferState();
	}

	/**
	 * Kind 2: when run, closes this device's connection among the helper's secondary connections.
	 */
	public TaskRunner(MultiRoleHelper helper, Context context, BluetoothDevice device, BluetoothGattCallback callback) {
		this.kind = 2;
		this.target = helper;
		this.payload = device;
	}

	// Rethrows any throwable unchanged, checked or not.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased and never checked. At the call site T is inferred as
		// RuntimeException, so callers need not declare checked exceptions.
		throw (T)thrown;
	}
}
