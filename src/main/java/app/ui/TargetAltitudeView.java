/*
 * Settings page showing one device's target altitude and its unit. refresh() stores the device and
 * builds altitudeParams. inflateLayout() adds an optional header gap, inflates the layout and
 * decides between feet and metres. setup2() wires the back and value buttons to
 * AltitudeClickListener and calls updateValues, which writes the unit label and the altitude read
 * from SettingsStore.INSTANCE.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.core.MultiTaskHandler;
import app.sensor.DeviceInfo;
import app.trip2.BaseController;
import app.trip2.DeviceSettings;
import app.trip2.SettingsStore;

import com.fenmeno.cycling.R;

import java.text.MessageFormat;

/**
 * Target altitude settings page for one device. It needs refresh() with a DeviceInfo and
 * inflateLayout() before setup2(), because setup2 reads target.name and the inflated views.
 */
public final class TargetAltitudeView extends LinearLayout implements ScreenController {
   public FunctionView functionView;
   /**
    * Set by inflateLayout() from the stored units; updateValues picks the unit label from it.
    */
   public boolean feetUnits;
   public DeviceInfo target;
   public DeviceSettings altitudeParams;
   /**
    * Snapshot of the stored target altitude taken in refresh(). updateValues reads the store again
    * rather than this field.
    */
   public int altitudeDefault;
   /**
    * Defaults to Device. QuickSetting makes inflateLayout add a top gap, so setType must be called
    * before inflateLayout.
    */
   public DeviceTab type = DeviceTab.Device;
   public final FragmentManagerDelegate pageInfo;
   public final BaseController cyclingSettings;
   public final MultiTaskHandler adapter;

   public TargetAltitudeView(Context ctx, FragmentManagerDelegate pageInfo, BaseController cyclingSettings) {
      super(ctx);
      this.pageInfo = pageInfo;
      this.cyclingSettings = cyclingSettings;
      this.adapter = new MultiTaskHandler(ctx, pageInfo, cyclingSettings, 4);
      this.setup(ctx);
   }

   private void setup(Context ctx) {
   }

   @Override
   public final void release() {
      // Clears the two click listeners that setup2 installs.
      this.functionView.getButton().setOnClickListener((OnClickListener)null);
      ((Button)this.findViewById(R.id.button_distance)).setOnClickListener((OnClickListener)null);
   }

   @Override
   public final void onMove(Direction dir) {
   }

   @Override
   public final void onPageEvent(Object data) {
   }

   @Override
   public final void refresh(Object payload) {
      // Payloads that are not DeviceInfo are ignored, and the previous target is kept.
      if (payload instanceof DeviceInfo) {
         this.target = (DeviceInfo)payload;
         this.altitudeParams = new DeviceSettings(this.target.address, 2);
         SettingsStore store = SettingsStore.INSTANCE;
         this.altitudeDefault = store.getTargetAltitudeValue();
      }

   }

   public void setFunctionView(FunctionView mFunctionView) {
      this.functionView = mFunctionView;
   }

   public void setType(DeviceTab mType) {
      this.type = mType;
   }

   @Override
   public final void setup2() {
      View button = this.functionView.getButton();
      // Mode 0 is set on the back button here, and mode 1 on the value button below.
      button.setOnClickListener(new AltitudeClickListener(this, 0));
      button.setBackgroundResource(R.drawable.i11_btn_back);
      // INVISIBLE hides the quick-setting button but still keeps its space in the layout.
      this.functionView.getQuickSettingButton().setVisibility(View.INVISIBLE);
      MessageFormat pairFmt = SettingsStore.PAIR_FORMAT;
      this.functionView.setTitle(R.string.target_altitude);
      TextView textView = (TextView)this.findViewById(R.id.text);
      String colon = this.getResources().getString(R.string.colon);
      String title = this.getResources().getString(R.string.target_altitude);
      // Sets the text to device name, colon and title, then hides the view with GONE, so the text
      // is set but not shown.
      textView.setText((CharSequence)(this.target.deviceName + colon + title));
      textView.setVisibility(View.GONE);
      ((Button)this.findViewById(R.id.button_distance)).setOnClickListener(new AltitudeClickListener(this, 1));
      this.updateValues();
   }

   public final void inflateLayout() {
      // 1 is LinearLayout.VERTICAL, so the gap and the inflated layout stack from top to bottom.
      this.setOrientation(1);
      if (this.type == DeviceTab.QuickSetting) {
         Space space = new Space(this.getContext());
         // Width -1 is MATCH_PARENT. The height comes from functionView, so functionView must
         // already be set when type is QuickSetting.
         this.addView((View)space, (LayoutParams)(new LayoutParams(-1, this.functionView.getSensorValue(HeaderStyle.Sensors))));
      }

      // The layout is inflated into this view after the gap, so the gap stays above the content.
      View.inflate(this.getContext(), R.layout.device_peripheral_cc_target_altitude, this);
      boolean useFeet = false;
      Context context = this.getContext();
      this.setBackgroundColor(ResourceUtil.getColor(context, R.color.base));
      SettingsStore store = SettingsStore.INSTANCE;
      int unitsFlag;
      // feetUnits becomes true only when the stored units setting equals 1. updateValues then labels
      // the value in feet; any other units value shows metres.
      if (store.getUnits() == 1) {
         unitsFlag = 1;
      } else {
         unitsFlag = 0;
      }

      if (unitsFlag != 0) {
         useFeet = true;
      }

      this.feetUnits = useFeet;
   }

   public final void updateValues() {
      SettingsStore store = SettingsStore.INSTANCE;
      TextView textView = (TextView)this.findViewById(R.id.text_units);
      int unitsRes;
      if (this.feetUnits) {
         unitsRes = R.string.feet;
      } else {
         unitsRes = R.string.m;
      }

      textView.setText(unitsRes);
      textView = (TextView)this.findViewById(R.id.button_distance);
      StringBuilder builder = new StringBuilder();
      // Shown as a plain decimal, for example 1200 as "1200", with the unit in the separate
      // text_units view.
      int altitude = store.getTargetAltitudeValue();
      textView.setText((CharSequence)builder.append(altitude).toString());
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
   }
}
