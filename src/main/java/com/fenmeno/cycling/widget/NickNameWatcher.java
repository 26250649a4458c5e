package com.fenmeno.cycling.widget;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.fenmeno.cycling.R;

import app.ble.SensorStore2;
import app.sensor.DeviceInfo;
import app.ui.AccountSettingView;
import app.ui.AltitudePresetView;
import app.ui.DeviceSettingsView;
import app.ui.ListAction;

/**
 * Text watcher whose work is picked by kind: 0 shrinks a ShrinkedTextView's new text from its
 * original size, 2 enables an account form's add button once both fields hold text, 3 keeps a
 * device's typed nickname, 4 names the checked altitude preset.
 */
public final class NickNameWatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public NickNameWatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String text = s.toString();
        switch (kind) {
            case 0: {
                ShrinkedTextView view = (ShrinkedTextView) target;
                view.shrinkToFit(view.originalTextSize);
                return;
            }
            case 2: {
                AccountSettingView view = (AccountSettingView) target;
                // With stored credentials the button deletes and stays enabled.
                if (view.mode == ListAction.Add) {
                    EditText account = view.findViewById(R.id.group_account).findViewById(R.id.edit_account);
                    EditText password = view.findViewById(R.id.group_password).findViewById(R.id.edit_password);
                    Button button = view.findViewById(R.id.button_add);
                    button.setEnabled(account.length() > 0 && password.length() > 0);
                }
                return;
            }
            case 3: {
                DeviceSettingsView view = (DeviceSettingsView) target;
                DeviceInfo device = view.device;
                device.nickName = text;
                // Stored under the key SensorStore2.getNickName reads.
                SharedPreferences.Editor editor = SensorStore2.INSTANCE.prefs.edit();
                editor.putString(device.address + "-NickName", text);
                editor.apply();
                if (view.functionView != null) {
                    view.functionView.setTitleText(text, false);
                }
                return;
            }
            default: {
                AltitudePresetView view = (AltitudePresetView) target;
                int checked = ((RadioGroup) view.findViewById(R.id.group_presets)).getCheckedRadioButtonId();
                int index = checked == R.id.button_preset1 ? 0 : checked == R.id.button_preset2 ? 1 : checked == R.id.button_preset3 ? 2 : -1;
                if (index >= 0) {
                    view.presets[index].label = text;
                    // the name is stored at once, as the chosen preset's number is
                    app.trip2.RideMetrics[] stored = app.trip2.SettingsStore.INSTANCE.getPresets();
                    stored[index].label = text;
                    app.trip2.SettingsStore.INSTANCE.savePresets(stored);
                    view.dirty = true;
                }
                return;
            }
        }
    }
}
