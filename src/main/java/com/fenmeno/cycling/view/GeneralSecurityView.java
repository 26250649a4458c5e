/*
 * Shows the security settings page, where two slide switches turn computer security and sensor
 * security on or off. The host calls setType, setFunctionView and initLayout to build the page,
 * then bindData and activate when it is shown, and deactivate when it is left. Each toggle writes
 * its flag to the shared preferences and queues a security update task on the model. In quick
 * setting mode, the computer group is shown only while a computer device id is known. That id
 * comes from bindData or from local connect and disconnect broadcasts received while the view is
 * attached.
 */
package com.fenmeno.cycling.view;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.constant.Actions;
import com.fenmeno.cycling.constant.ButtonStyles;
import com.fenmeno.cycling.constant.DeviceKeys;
import com.fenmeno.cycling.model.AppModel;
import com.fenmeno.cycling.model.ComputerModel;
import com.fenmeno.cycling.model.DestinationHost;
import com.fenmeno.cycling.model.RideDataSource;
import com.fenmeno.cycling.model.SecurityUpdateTask;
import com.fenmeno.cycling.type.Device;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fenmeno.cycling.util.ViewUtils;
import com.fenmeno.cycling.widget.SlideSwitch;
import com.fenmeno.cycling.widget.ToggleCallback;

/**
 * 一般的なセキュリティ画面
 */
public class GeneralSecurityView<T extends RideDataSource & DestinationHost> extends LinearLayout implements ViewFlipperChild.FlipPage {
  private static final String TAG = GeneralSecurityView.class.getSimpleName();
  
  /**
   * QuickSetting adds a top spacer and the base background in initLayout, and lets the computer
   * group hide while no computer is known; General leaves both groups as laid out.
   */
  public enum Type {
    General,
    QuickSetting
  }
  
  private Type type = Type.General;
  
  private FragmentManager fragmentManager;
  T model;
  /**
   * Address of the computer this page treats as connected; a non-null value is what makes the
   * computer group visible in quick setting mode.
   */
  private String deviceId;
  /**
   * Must be set before activate, and before initLayout in quick setting mode, since both
   * dereference it.
   */
  private FunctionView functionView;
  
  public GeneralSecurityView(Context context, FragmentManager fragmentManager, T model) {
    super(context);
    this.fragmentManager = fragmentManager;
    this.model = model;
  }

  @Override
  public final void activate() {
    // タイトル
    functionView.setTitle(R.string.security);
    // The function bar button becomes a back button that returns the flipper to the previous page
    // without passing data.
    Button button = functionView.getButton();
    button.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View v) {
        ViewFlipperChild.showPreviousWithData(ViewUtils.findFlipper(GeneralSecurityView.this), null);
      }
    });
    button.setBackgroundResource(ButtonStyles.IconResources.BACK);
    // Both groups get their normal top and bottom styles first; updateQuickSettingVisibility may
    // then restyle the sensor group as a single block.
    ViewUtils.applyGroupStyle((ViewGroup) findViewById(R.id.group_computer), ButtonStyles.LayoutColors.TOP);
    ViewUtils.applyGroupStyle((ViewGroup) findViewById(R.id.group_sensor), ButtonStyles.LayoutColors.BOTTOM);
  
    final AppModel appModel = AppModel.getInstance();
    
    // コンピューター
    SlideSwitch slideSwitch = (SlideSwitch)findViewById(R.id.slide_computer);
    // The switch starts from the stored AppModel flag, so reopening the page reflects the last
    // saved choice.
    slideSwitch.setChecked(appModel.isComputerSecurityEnabled());
    slideSwitch.setListener(new ToggleCallback() {
      @Override
      public final void onToggled(boolean enabled) {
        SharedPreferences sp = appModel.preferences;
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("computer_security_availability", enabled);
        // commit writes synchronously, so the new flag is stored before the security level is read
        // and the update task is queued.
        editor.commit();
        
        int level = AppModel.getInstance().getSecurityLevel();
        // Toggling requires the page's model to be a ComputerModel; any other RideDataSource would
        // fail this cast when a switch is flipped.
        ComputerModel model = (ComputerModel)GeneralSecurityView.this.model;
        model.taskQueue.enqueue(Actions.UPDATE_SECURITY, new SecurityUpdateTask(model, level));
      }
    });
    
    // センサー
    slideSwitch = (SlideSwitch)findViewById(R.id.slide_sensor);
    slideSwitch.setChecked(appModel.isSensorSecurityEnabled());
    slideSwitch.setListener(new ToggleCallback() {
      @Override
      public final void onToggled(boolean enabled) {
        SharedPreferences sp = appModel.preferences;
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("sensor_security_availability", enabled);
        editor.commit();
        
        int level = AppModel.getInstance().getSecurityLevel();
        ComputerModel model = (ComputerModel)GeneralSecurityView.this.model;
        model.taskQueue.enqueue(Actions.UPDATE_SECURITY, new SecurityUpdateTask(model, level));
      }
    });
    
    // Visibility follows whatever id bindData or an earlier broadcast left, so calling bindData
    // before activate shows the computer group at once.
    updateQuickSettingVisibility(deviceId != null);
  }
  
  /**
   * Has an effect only in quick setting mode: the computer group is hidden when componentsVisible
   * is false, and the sensor group then styles itself as a lone SINGLE block instead of the BOTTOM
   * half of a pair.
   */
  private void updateQuickSettingVisibility(boolean componentsVisible) {
    if (type == Type.QuickSetting) {
      ViewGroup group = (ViewGroup)findViewById(R.id.group_computer);
      ViewUtils.applyGroupStyle(group, ButtonStyles.LayoutColors.TOP);
      group.setVisibility(componentsVisible ? View.VISIBLE : View.GONE);
      ViewGroup sensorGroup = (ViewGroup)findViewById(R.id.group_sensor);
      if (componentsVisible) {
        ViewUtils.applyGroupStyle(sensorGroup, ButtonStyles.LayoutColors.BOTTOM);
      } else {
        ViewUtils.applyGroupStyle(sensorGroup, ButtonStyles.LayoutColors.SINGLE);
      }
    }
  }
  
  @Override
  public final void onAnimationFinished(ViewFlipperChild.AnimationType animationType) {
  }

  @Override
  public final void bindData(Object data) {
    // 今のところデバイスしかセットする必要はない
    if (data instanceof Device) {
      // Only a Device updates the id; other data, including null, keeps the previous value.
      deviceId = ((Device)data).address;
    }
  }

  @Override
  public final void deactivate() {
    // Clearing the listeners stops an off-screen page from reacting to the button or queuing
    // security updates; activate attaches them again.
    Button button = functionView.getButton();
    button.setOnClickListener(null);
    SlideSwitch slideSwitch = (SlideSwitch)findViewById(R.id.slide_computer);
    slideSwitch.setListener(null);
    slideSwitch = (SlideSwitch)findViewById(R.id.slide_sensor);
    slideSwitch.setListener(null);
  }

  @Override
  public final void prepareWithData(Object data) {
  }

  /**
   * Call after setType and setFunctionView, since the spacer and background depend on both, and
   * before activate, which looks up views in the layout inflated here.
   */
  public final void initLayout() {
    setOrientation(LinearLayout.VERTICAL);
    // クイック設定の時は上部に余白を入れる
    if (type == Type.QuickSetting) {
      Space space = new Space(getContext());
      // A width of -1 is MATCH_PARENT; the height is the Sensors type value from the function
      // view, which keeps the content below it.
      addView(space, new LinearLayout.LayoutParams(-1, functionView.getTypeValue(FunctionView.Type.Sensors)));
      setBackgroundColor(getResources().getColor(R.color.base));
    }
    setPadding(0, getResources().getDimensionPixelSize(R.dimen.general_padding_top), 0, 0);
    inflate(getContext(), R.layout.general_security, this);
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Actions.DEVICE_CONNECTED);
    filter.addAction(Actions.DEVICE_DISCONNECTED);
    // The receiver is registered only while attached, so connection changes are tracked only when
    // the view is in a window.
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
  }
  
  @Override
  protected void onDetachedFromWindow() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    super.onDetachedFromWindow();
  }

  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Actions.DEVICE_CONNECTED)) {
        String deviceId = intent.getStringExtra(Actions.Extras.DEVICE_ID);
        String kind = intent.getStringExtra(Actions.Extras.KIND);
        if (DeviceKeys.COMPUTER.equals(kind)) {
          // A missing status defaults to 0, which counts as a plain connection; for example, a
          // status with only the searching bit set is ignored.
          int status = intent.getIntExtra(Actions.Extras.STATUS, 0);
          boolean isCallback = (status & DeviceKeys.ComputerId.CALLBACK_FLAG) != 0;
          boolean isSearching = (status & DeviceKeys.ComputerId.SEARCHING_FLAG) != 0;
          // Only a connection with neither the callback nor the searching flag set adopts the
          // device id and shows the computer group.
          if (!isCallback && !isSearching) {
            GeneralSecurityView.this.deviceId = deviceId;
            updateQuickSettingVisibility(true);
          }
        }
      } else if (action.equals(Actions.DEVICE_DISCONNECTED)) {
        String deviceId = intent.getStringExtra(Actions.Extras.DEVICE_ID);
        String kind = intent.getStringExtra(Actions.Extras.KIND);
        if (DeviceKeys.COMPUTER.equals(kind)) {
          // A disconnect clears the id only when it names the computer this page holds, so another
          // computer dropping leaves the groups alone.
          if (deviceId.equals(GeneralSecurityView.this.deviceId)) {
            GeneralSecurityView.this.deviceId = null;
            updateQuickSettingVisibility(false);
          }
        }
      }
    }
  };

  public void setFunctionView(FunctionView functionView) {
    this.functionView = functionView;
  }

  public void setType(Type type) {
    this.type = type;
  }
}
