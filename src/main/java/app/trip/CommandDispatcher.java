/*
 * Puts many callback roles in one class. The final kind picks a branch inside the multi-role
 * methods, and target holds the object each branch casts and acts on, so every kind must be paired
 * with a matching target type. Receiver branches read a status extra, turn it into a result or a
 * relayed local broadcast, and unregister their receiver. Sample branches feed a LinearFitter or a
 * ring of recent values and derive a slope. Device session helpers broadcast transfer, firmware
 * and summary events through the session's service, and the request body methods size and write a
 * SOAP writer's text as UTF-8.
 */
package app.trip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.service.LoggerService;
import com.fenmeno.cycling.service.UploaderService;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.ComputerSetting;
import com.fenmeno.cycling.type.ScreenSetting;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;

import app.broadcast.AndroidCompatHelper;
import app.broadcast.ComputerSettingResult;
import app.broadcast.CompletionCallback;
import app.broadcast.DeviceController;
import app.broadcast.DeviceSession;
import app.broadcast.DispatchHandler;
import app.broadcast.Session2;
import app.compat.FragmentManagerDelegate;
import app.compat.LoaderManagerDelegate;
import app.core.MultiRoleHelper;
import app.core.MultiTaskHandler;
import app.core2.FloatConsumer;
import app.core2.LocalReceiverManager;
import app.core2.ProgressListener;
import app.core2.ReceiverCallback;
import app.core2.RequestBody;
import app.core2.ViewUtils;
import app.cycling.core.AccountQuery;
import app.dialog.ProgressDialogFragment;
import app.intent.Utils;
import app.soap.SoapWriter;
import app.net.RegistrationClient;
import app.trip2.AppPreferences;
import app.trip2.DeviceSettingsManager;
import app.ui.AvrPowerTimeRadioGroup;
import app.ui.AvrPowerTimeView;
import app.ui.ClockFormatView;
import app.ui.ComputerSettingListener2;
import app.ui.ComputerSettingViewFactory;
import app.ui.ComputerSettingsListener;
import app.ui.DismissListener2;
import app.ui.DisplayCustomizationView;
import app.ui.DisplayCustomizationView2;
import app.ui.IndexListener;
import app.ui.PageTransitions;
import app.ui.SettingsLoader;
import app.ui.SideMenuView;
import app.ui.SlideTarget;
import app.ui.StravaLoginView;
import app.ui.UploadErrorReporter;
import app.util.TypedHandler;
import ble.protocol.CyclingPowerUuids;
import ble.protocol.TypeFlags;

public final class CommandDispatcher implements FloatConsumer,BufferListener,ReceiverCallback,ProgressListener,RequestBody,OnCompleteListener,Continuation,SlideTarget,DismissListener2,IndexListener {
	// selects which of the callback behaviours this instance performs
	public final int kind;
	/**
	 * Object every callback acts on; its runtime type must match the cast made by the method and
	 * kind in use, otherwise a ClassCastException is thrown.
	 */
	public Object target;
	/**
	 * Leaves target null with kind 2, so target must be assigned before any method runs;
	 * DeviceCommandExecutor gives it a TypedHandler that serves as a packet pool.
	 */
	public CommandDispatcher(){kind=2;}
	/**
	 * The service argument is not stored; only target and kind are kept.
	 */
	public CommandDispatcher(UploaderService service, Object target, int kind){this.kind=kind;this.target=target;}
	public CommandDispatcher(Object target, int kind){this.kind=kind;this.target=target;}
	/**
	 * Builds the page shown for an AvrPowerTimeView target: a radio group wired to a
	 * MultiTaskHandler over the view's page handler and settings, padded at the top and filled
	 * from a layout. accepts matches exactly this group type.
	 */
	public View getContentView() {
		AvrPowerTimeView view=(AvrPowerTimeView)this.target;
		Context context=view.getContext();
		FragmentManagerDelegate pageHandler=view.pageHandler;
		DeviceSettingsManager settings=view.cyclingSettings;
		AvrPowerTimeRadioGroup group=new AvrPowerTimeRadioGroup(context);
		group.connector=new MultiTaskHandler(context,pageHandler,settings,4);
		int paddingTop=group.getResources().getDimensionPixelSize(R.dimen.general_padding_top);
		group.setPadding(0,paddingTop,0,0);
		// Inflating with the group as root attaches the layout's views straight to the group,
		// before the function view is handed over.
		View.inflate(group.getContext(),R.layout.device_peripheral_cc_avr_power_x_for_cc,group);
		group.setFunctionView(view.functionView);
		return group;
	}
	/**
	 * Reads a zero-terminated UTF-8 string from the buffer and passes it, with the stored
	 * accounts, to uploadFitFile, which reports back through the AccountQuery. It then tears down
	 * the DeviceCommandExecutor reached through the helper. Last, it posts an UploadErrorReporter
	 * carrying the query's flags, type and payload to the side menu view, so the report runs on
	 * that view's thread.
	 */
	public void onBuffer(ByteBuffer buffer) {
		String received=DeviceCommandExecutor.readCString(buffer);
		DeviceCommandExecutor executor=(DeviceCommandExecutor)this.target;
		Context context=executor.context;
		Accounts accounts=AppPreferences.INSTANCE.getAccounts();
		AccountQuery query=new AccountQuery();
		// query starts empty; its payload, type and flags are read right after this call as the
		// upload's outcome.
		AndroidCompatHelper.uploadFitFile(executor.context,accounts,received,query);
		MultiTaskHandler helper=executor.helper;
		String payload=(String)query.payload;
		int type=query.type;
		int flags=query.flags;
		SideMenuView menu=(SideMenuView)helper.owner;
		menu.getContext();
		DeviceCommandExecutor owner=(DeviceCommandExecutor)helper.target;
		// Teardown order: drop the receiver registered as f, let the worker thread finish its
		// queued messages through quitSafely, then clear the context so the executor no longer
		// holds a Context.
		LocalReceiverManager.unregister(owner.context,"f");
		owner.thread.quitSafely();
		owner.context = null;
		menu.post(new UploadErrorReporter(helper,flags,type,payload));
	}
	/**
	 * Matches only the AvrPowerTimeRadioGroup that getContentView creates.
	 */
	public boolean accepts(View view) {
		return view instanceof AvrPowerTimeRadioGroup;
	}
	/**
	 * Every kind ends the same way: the page's parent flipper goes back to its previous page with
	 * all flags false. Kinds differ only in how the page is reached from target. Kind 22 expects
	 * the CommandDispatcher built in onSelected, 24 and 25 a ComputerSettingListener2, 26 and 27 a
	 * ComputerSettingViewFactory, and 28 or any other kind a ComputerSettingsListener.
	 */
	public void onDismiss() {
		switch(this.kind) {
			case 22:{
				// Unwraps twice: target is the dispatcher that onSelected passed in, and that
				// dispatcher's own target is the radio group.
				AvrPowerTimeRadioGroup group=(AvrPowerTimeRadioGroup)((CommandDispatcher)this.target).target;
				int defaultValue=AvrPowerTimeRadioGroup.defaultValue;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(group),null,false,false,false);
				break;
			} case 24: {
				ClockFormatView screen=((ComputerSettingListener2)this.target).screen;
				int defaultValue=ClockFormatView.defaultValue;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screen),null,false,false,false);
				break;
			} case 25: {
				ClockFormatView screen=((ComputerSettingListener2)this.target).screen;
				int defaultValue=ClockFormatView.defaultValue;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(screen),null,false,false,false);
				break;
			} case 26: {
				DisplayCustomizationView page=((ComputerSettingViewFactory)this.target).page;
				int[] labelIds=DisplayCustomizationView.labelIds;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(page),null,false,false,false);
				break;
			} case 27: {
				DisplayCustomizationView page=((ComputerSettingViewFactory)this.target).page;
				int[] labelIds=DisplayCustomizationView.labelIds;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(page),null,false,false,false);
				break;
			} case 28: {
				DisplayCustomizationView2 owner=((ComputerSettingsListener)this.target).owner;
				int defaultIndex=DisplayCustomizationView2.DEFAULT_INDEX;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner),null,false,false,false);
				break;
			} default: {
				DisplayCustomizationView2 owner=((ComputerSettingsListener)this.target).owner;
				int defaultIndex=DisplayCustomizationView2.DEFAULT_INDEX;
				PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(owner),null,false,false,false);
			}
		}
	}
	/**
	 * Only kind 11 reacts, storing the message in its DispatchHandler's owner field; every other
	 * kind ignores errors.
	 */
	public void onError(String message) {
		switch(this.kind) {
			case 11:{
				((DispatchHandler)this.target).owner=message;
				break;
			}
		}
	}
	/**
	 * Kind 11 ignores progress; any other kind asks its MultiRoleHelper to read the response body
	 * only when the code is exactly 400.
	 */
	public void onProgress(int code) {
		switch(this.kind) {
			case 11:{
				return;
			} default: {
				if(code == 400) {
					((MultiRoleHelper)this.target).readResponseBody();
				}
				return;
			}
		}
	}
	/**
	 * Kind selects which receiver this is. Kinds 4, 6, 7 and 8 are one-shot: success and failure
	 * both unregister the receiver, so later broadcasts are not seen. Kind 10 can stay registered,
	 * and the default branch completes a login from a returned URI.
	 */
	public void onReceive(Context context, Intent intent) {
		switch(this.kind) {
			case 4:{
				// A missing status extra reads as -1 and so takes the failure branch.
				int status=intent.getIntExtra("status",-1);
				ComputerSettingResult reader=(ComputerSettingResult)this.target;
				LocalReceiverManager manager=reader.manager;
				if(status == 0) {
					// Status 0 delivers the parcelled ComputerSetting; any other status delivers
					// null, so the reader always gets a result.
					reader.setResult((ComputerSetting)intent.getParcelableExtra("computerSetting"));
					manager.unregisterFromSystem();
				} else {
					reader.setResult(null);
					manager.unregisterFromSystem();
				}
				break;
			} case 6: {
				int status=intent.getIntExtra("status",-1);
				Session2 session=(Session2)this.target;
				LocalReceiverManager listener=session.listener;
				DeviceSession deviceSession=session.view;
				if(status == 0) {
					ScreenSetting screenSetting=(ScreenSetting)intent.getParcelableExtra("screenSetting");
					Intent result=new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
					result.putExtra("screenSetting",(Parcelable)screenSetting);
					AndroidCompatHelper.getLocalBroadcaster(deviceSession.service).sendBroadcast(result);
					listener.unregisterFromSystem();
				} else {
					Intent result=new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
					result.putExtra("screenSetting",(Parcelable)null);
					AndroidCompatHelper.getLocalBroadcaster(deviceSession.service).sendBroadcast(result);
					listener.unregisterFromSystem();
				}
				break;
			} case 7: {
				int status=intent.getIntExtra("status",-1);
				CompletionCallback completion=(CompletionCallback)this.target;
				LocalReceiverManager callback=completion.callback;
				DeviceController controller=completion.controller;
				if(status == 0) {
					Parcelable displaySetting=intent.getParcelableExtra("externalDisplaySetting");
					Intent result=new Intent("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_READ");
					result.putExtra("externalDisplaySetting",displaySetting);
					AndroidCompatHelper.getLocalBroadcaster(controller.service).sendBroadcast(result);
					callback.unregisterFromSystem();
				} else {
					Intent result=new Intent("ACTION_CC_SC100B_EXTERNAL_DISPLAY_SETTING_READ");
					result.putExtra("externalDisplaySetting",(Parcelable)null);
					AndroidCompatHelper.getLocalBroadcaster(controller.service).sendBroadcast(result);
					callback.unregisterFromSystem();
				}
				break;
			} case 8: {
				int status=intent.getIntExtra("status",-1);
				CompletionCallback completion=(CompletionCallback)this.target;
				LocalReceiverManager callback=completion.callback;
				DeviceController controller=completion.controller;
				if(status == 0) {
					ScreenSetting screenSetting=(ScreenSetting)intent.getParcelableExtra("screenSetting");
					Intent result=new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
					result.putExtra("screenSetting",(Parcelable)screenSetting);
					AndroidCompatHelper.getLocalBroadcaster(controller.service).sendBroadcast(result);
					callback.unregisterFromSystem();
				} else {
					Intent result=new Intent("ACTION_CC_SC100B_SCREEN_SETTING_READ");
					result.putExtra("screenSetting",(Parcelable)null);
					AndroidCompatHelper.getLocalBroadcaster(controller.service).sendBroadcast(result);
					callback.unregisterFromSystem();
				}
				break;
			} case 10: {
				intent.getStringExtra("address");
				UUID uuid=(UUID)intent.getSerializableExtra("uuid");
				int status=intent.getIntExtra("status",-1);
				// Only results for characteristic2a66 are handled; any other UUID leaves the
				// receiver registered and sends nothing.
				boolean otherCharacteristic=!(uuid.equals(CyclingPowerUuids.characteristic2a66));
				if(otherCharacteristic) {
					break;
				}

				DispatchHandler handler=(DispatchHandler)this.target;
				LocalReceiverManager manager=(LocalReceiverManager)handler.payload;
				LoggerService service=(LoggerService)handler.owner;
				// Collapses status to 0 or -1: 0 stays 0, while 5 or a missing status both become
				// -1.
				int resultStatus=!(status == 0) ? -1 : 0;
				Intent result=Utils.createIntentWithExtra(resultStatus,"ACTION_POWER_SENSOR_CALIBRATE_RESULT","status");
				Utils.sendLoggerIntent(service,result,manager);
				break;
			} default: {
				// Login branch: dataString must parse as a URI with a code query parameter, for
				// example ...?code=abc yields abc. If either is missing, nothing happens.
				String dataString=intent.getStringExtra("dataString");
				if(dataString == null) {
					return;
				}

				String code=Uri.parse(dataString).getQueryParameter("code");
				if(code == null) {
					return;
				}

				StravaLoginView loginView=(StravaLoginView)this.target;
				Context viewContext=loginView.getContext();
				FragmentManagerDelegate fragments=loginView.navigator;
				ProgressDialogFragment dialog=ProgressDialogFragment.find(viewContext,fragments);
				// Any dialog already shown is dismissed and dropped, so the check below always
				// shows a fresh progress dialog that cannot be cancelled.
				if(dialog != null) {
					dialog.dismissIn(loginView.getContext(),fragments);
					dialog = null;
				}

				if(dialog == null) {
					dialog=ProgressDialogFragment.newInstance(0,null,null);
					dialog.setCancelable(false);
					dialog.showNowIn(loginView.getContext(),fragments);
				}

				LoaderManagerDelegate loaderManager=loginView.settings.bridge;
				// Starts loader 3 with a SettingsLoader that receives the extracted code.
				loaderManager.initLoader(3,null,new SettingsLoader(loginView,loginView.getContext(),code,loaderManager,0));
			}
		}
		return;
	}
	/**
	 * Kind 0 appends to a LinearFitter; any other kind writes into a RenderState ring and
	 * publishes a slope in its offset.
	 */
	public void onSample(float value) {
		switch(this.kind) {
			case 0:{
				LinearFitter fitter=(LinearFitter)this.target;
				float[] samples=fitter.samples;
				int count=fitter.count;
				// samples must hold at least 100 entries, since count reaches 99 before the forced
				// fit below.
				samples[count]=value;
				fitter.count=count + 1;
				int newCount=fitter.count;
				if(newCount >= 100) {
					// At 100 samples the fit is forced, which normally trims count to 2. If the
					// fit did not trim it, count is reset to 0 so the next write stays in bounds.
					fitter.fit(true);
					newCount=fitter.count;
					if(newCount >= 100) {
						fitter.count = 0;
					}
				} else {
					// Below 100 samples the fit runs unforced and trims only when the residual
					// error exceeds its threshold.
					fitter.fit(false);
					break;
				}

				break;
			} default:{
				RenderState state=(RenderState)this.target;
				float[] values=state.values;
				int index=state.index;
				values[index]=value;
				// Once the ring is full, index points at the oldest sample after this step, and
				// count saturates at the ring length.
				state.index=(index + 1) % values.length;
				state.count=Math.min(state.count + 1,values.length);
				float[] current=state.values;
				// Until the ring is full no slope is computed and offset reads 0.
				if(state.count < current.length) {
					state.offset=0f;
					return;
				}

				// least-squares slope over the ring buffer, oldest sample first
				float sumSquares=0;
				float sumX=0;
				float sumXY=0;
				float sumY=0;
				for(int i=0; i < state.count; i++) {
					// Walks from the oldest slot, giving x values 0 to n-1 in arrival order.
					// Example: a ring of length 4 holding 2, 4, 6, 8, oldest first, gives n=4,
					// sumX=6, sumY=20, sumXY=40 and sumSquares=14, so the slope is
					// (160-120)/(56-36)=2.
					int slot=(state.index + i) % current.length;
					float x=i;
					float y=current[slot];
					sumXY=sumXY + x * y;
					sumX=sumX + x;
					sumY=sumY + y;
					sumSquares=sumSquares + (float)(i * i);
				}

				float n=state.count;
				float denominator=sumSquares * n - sumX * sumX;
				// The denominator is zero only for a single-slot ring (n=1); offset then keeps its
				// previous value.
				if(denominator == 0f) {
					return;
				}

				float slope=(n * sumXY - sumX * sumY) / denominator;
				for(int i=0; i < state.index; i++) {
					float sample=current[i];
				}
				state.offset=slope;
				return;
			}
		}
	}
	/**
	 * Index 0 goes straight back a page. Any other index shows a save error whose dismiss callback
	 * is a kind 22 dispatcher wrapping this one, so dismissing it also goes back a page from the
	 * same group.
	 */
	public void onSelected(int index) {
		if(index == 0) {
			AvrPowerTimeRadioGroup group=(AvrPowerTimeRadioGroup)this.target;
			PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(group),null,false,false,false);
		} else {
			((AvrPowerTimeRadioGroup)this.target).connector.showSaveError(new CommandDispatcher(this,22));
		}
	}
	/**
	 * Turns a registration task's Bundle into a token string or an IOException. getResult rethrows
	 * an IOException from the task as it is. registration_id is preferred, then unregistered. An
	 * error entry throws, with RST mapped to INSTANCE_ID_RESET, and a null or unrecognised bundle
	 * throws SERVICE_NOT_AVAILABLE.
	 */
	public Object then(Task task) throws Exception {
		RegistrationClient client = (RegistrationClient)this.target;
		// Dereferences target, so a null target fails here with a NullPointerException.
		client.getClass();
		Bundle result = (Bundle)((Task<?>)task).getResult(IOException.class);
		if (result == null) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}

		String token = result.getString("registration_id");
		if (token != null) {
			return token;
		}

		token = result.getString("unregistered");
		if (token != null) {
			return token;
		}

		String error = result.getString("error");
		if ("RST".equals(error)) {
			throw new IOException("INSTANCE_ID_RESET");
		} else if (error != null) {
			throw new IOException(error);
		}

		String text = String.valueOf(result);
		int length = text.length();
		// 21 is the length of the "Unexpected response: " prefix, so the builder needs no growth.
		StringBuilder builder = new StringBuilder(length + 21);
		builder.append("Unexpected response: " + text);
		// Logs with a fresh Throwable so the warning includes the current stack.
		Log.w("FirebaseInstanceId", builder.toString(), new Throwable());
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
	/**
	 * The task's outcome is not inspected; only completion matters. Kind 16 releases a latch
	 * waiter. Kind 18 completes a TaskCompletionSource with null, which does nothing if it is
	 * already complete. Any other kind cancels a ScheduledFuture without interrupting it.
	 */
	public void onComplete(Task task) {
		switch(this.kind) {
			case 16: {
				((CountDownLatch)this.target).countDown();
				break;
			}
			case 18: {
				((TaskCompletionSource)this.target).trySetResult(null);
				break;
			}
			default: {
				((ScheduledFuture)this.target).cancel(false);
				break;
			}
		}
	}
	/**
	 * This method and the send helpers below need a DeviceSession target and broadcast through its
	 * service's local broadcaster.
	 */
	public void sendActivityListUpdate() {
		Intent intent=new Intent("ACTION_ACTIVITY_LIST_UPDATE");
		AndroidCompatHelper.getLocalBroadcaster(((DeviceSession)this.target).service).sendBroadcast(intent);
	}

	public void sendDfuResult(int result, int status, String address, String name, String ccAddress) {
		Intent intent=new Intent("ACTION_DFU_COMMAND_RESULT");
		intent.putExtra("result",result);
		intent.putExtra("status",status);
		intent.putExtra("address",address);
		intent.putExtra("name",name);
		intent.putExtra("ccAddress",ccAddress);
		AndroidCompatHelper.getLocalBroadcaster(((DeviceSession)this.target).service).sendBroadcast(intent);
	}
	public void sendFileResult(int result, int size, long time) {
		Intent intent=Utils.createIntentWithExtra(result,"ACTION_CC_FILE_TRANSFER_RESULT","result");
		intent.putExtra("time",time);
		intent.putExtra("size",size);
		AndroidCompatHelper.getLocalBroadcaster(((DeviceSession)this.target).service).sendBroadcast(intent);
	}
	public void sendFirmwareResult(int result) {
		Intent intent=Utils.createIntentWithExtra(result,"ACTION_FIRMWARE_TRANSFER_RESULT","result");
		DeviceSession session=(DeviceSession)this.target;
		// address carries the session's deviceName, and CEDSCharacteristics carries its counter.
		intent.putExtra("address",session.deviceName);
		intent.putExtra("CEDSCharacteristics",session.counter);
		AndroidCompatHelper.getLocalBroadcaster(session.service).sendBroadcast(intent);
	}
	public void sendFitSummary(int totalTripDataSize, int freeSpaceSize, int tripFilesCount) {
		Intent intent=new Intent("ACTION_PACKET_FIT_SUMMARY");
		intent.putExtra("totalTripDataSize",totalTripDataSize);
		intent.putExtra("freeSpaceSize",freeSpaceSize);
		intent.putExtra("tripFilesCount",tripFilesCount);
		AndroidCompatHelper.getLocalBroadcaster(((DeviceSession)this.target).service).sendBroadcast(intent);
	}
	public void sendKeepScreen(boolean flag) {
		Intent intent=new Intent("ACTION_KEEP_SCREEN");
		intent.putExtra("flag",flag);
		AndroidCompatHelper.getLocalBroadcaster(((DeviceSession)this.target).service).sendBroadcast(intent);
	}
	/**
	 * part 0 reports file transfer progress; any other part reports firmware progress. There, part
	 * is passed through only if TypeFlags.isBit40Set accepts the session counter, and is 0
	 * otherwise. batteryLevel, retry and stop are always sent as 100, 0 and false.
	 */
	public void sendTransferProgress(int part, int total, int index, String detail) {
		DeviceSession session=(DeviceSession)this.target;
		if(part == 0) {
			Intent intent=new Intent("ACTION_CC_FILE_TRANSFER_PROGRESS");
			intent.putExtra("total",total);
			intent.putExtra("index",index);
			intent.putExtra("detail",detail);
			AndroidCompatHelper.getLocalBroadcaster(session.service).sendBroadcast(intent);
		} else {
			boolean multiPart = TypeFlags.isBit40Set(session.counter);
			Intent intent=new Intent("ACTION_FIRMWARE_TRANSFER_PROGRESS");
			intent.putExtra("total",total);
			intent.putExtra("index",index);
			int partValue = multiPart ? part : 0;
			intent.putExtra("part",partValue);
			intent.putExtra("detail",detail);
			intent.putExtra("batteryLevel",100);
			intent.putExtra("retry",0);
			intent.putExtra("stop",false);
			AndroidCompatHelper.getLocalBroadcaster(session.service).sendBroadcast(intent);
		}
	}
	/**
	 * A failure, or a counter without the isBit40Set flag, broadcasts the firmware result now; a
	 * success with the flag only marks the session busy. Either way the session disconnects
	 * afterwards.
	 */
	public void handleCalibration(int result) {
		DeviceSession session=(DeviceSession)this.target;
		boolean multiPart=TypeFlags.isBit40Set(session.counter);
		int counter=session.counter;
		if(result != 0 || !multiPart) {
			sendFirmwareResult(result);
		} else {
			session.busy = true;
		}

		session.disconnect(true);
	}


	/**
	 * Counts UTF-8 bytes rather than characters: é is 1 char but 2 bytes. The value therefore
	 * matches what writeBody sends as long as the builder is unchanged. Any encoding failure
	 * yields 0.
	 */
	@Override
	public int getContentLength() {
		String text=((StringBuilder)((SoapWriter)this.target).builder).toString();
		try {
			return text.getBytes("UTF-8").length;
		}
		catch(Exception e) {
			return 0;
		}
	}

	@Override
	public void writeBody(DataOutputStream o) throws IOException {
		SoapWriter writer=(SoapWriter)this.target;
		writer.stream=o;
		StringBuilder text=(StringBuilder)writer.builder;
		byte[] bytes=text.toString().getBytes("UTF-8");
		int length=bytes.length;
		OutputStream stream=(DataOutputStream)writer.stream;
		if(stream != null && length > 0) {
			stream.write(bytes);
		}

		text.setLength(0);
	}


	private void ignoreText(String text){}
	private void ignoreCode(int code){}


	/**
	 * Takes a Packet from the TypedHandler pool or, if none is returned, allocates one with a
	 * 1024-byte little-endian buffer. The listener is replaced, and clear resets only position and
	 * limit, so old bytes stay in the buffer.
	 */
	public Packet obtainBuffer(BufferListener listener) {
		Packet packet=(Packet)((TypedHandler)this.target).pop();
		if(packet == null) {
			packet=new Packet();
			packet.buffer=ByteBuffer.allocate(1024);
			// Byte order is set only at allocation; a pooled packet keeps the order it already
			// had.
			packet.buffer.order(ByteOrder.LITTLE_ENDIAN);
		}

		packet.listener=listener;
		((Buffer)packet.buffer).clear();
		return packet;
	}

}
