/*
 * Shows three mutually exclusive display options as a vertical RadioGroup whose selection mirrors
 * settings.value. setup2 needs refresh and setFunctionView to have run first. It wires the back
 * button and the check listener, then selects the saved option, and release detaches both.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import app.core2.ViewUtils;
import app.sensor.SettingValue;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.widget.ClickDispatcher;

public final class MdDisplayCustomView extends RadioGroup implements ScreenController {

    public SettingValue settings;
    public FunctionView functionView;

    public MdDisplayCustomView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // The top padding comes from a dimension resource; no other side is padded.
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.device_padding_top);
        this.setPadding(0, paddingTop, 0, 0);
        View.inflate(getContext(), R.layout.device_peripheral_cc_display_custom_md, this);
    }

    @Override
    public final void release() {
        this.functionView.getButton().setOnClickListener(null);
        setOnCheckedChangeListener(null);
    }

    @Override
    public void onMove(Direction direction) {
    }

    @Override
    public void onPageEvent(Object o) {
    }

    @Override
    public void refresh(Object o) {
        if (o instanceof SettingValue)
            this.settings = (SettingValue) o;
    }

    @Override
    public void setup2() {
        this.functionView.setTitle(R.string.display_customization);
        View button = functionView.getButton();
        // This is also the fallback: any value other than 2 or 3, including 0, selects the clock
        // button.
        int checkedId = R.id.button_clock;
        // ClickDispatcher with selector 12 handles the back button.
        button.setOnClickListener(new ClickDispatcher(this, 12));
        button.setBackgroundResource(R.drawable.i11_btn_back);
        ViewUtils.setBackgroundKeepPadding(findViewById(checkedId), R.drawable.window_top);
        ViewUtils.setBackgroundKeepPadding(findViewById(R.id.button_distance), R.drawable.window_center);
        ViewUtils.setBackgroundKeepPadding(findViewById(R.id.button_elapsed_time), R.drawable.window_bottom);
        // Attached before check below, so the listener also sees the initial selection.
        this.setOnCheckedChangeListener(new OptionCheckListener(this, 3));
        switch (this.settings.value) {
            case 1:
                break;
            case 2:
                checkedId = R.id.button_distance;
                break;
            case 3:
                checkedId = R.id.button_elapsed_time;
                break;
        }
        this.check(checkedId);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFunctionView(FunctionView functionView) {
        this.functionView = functionView;
    }
}
