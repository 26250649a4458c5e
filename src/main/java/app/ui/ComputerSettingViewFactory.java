/*
 * Serves DisplayCustomizationView both as a callback and as a page factory, with kind selecting
 * the role. For slide transitions, kinds 2 and 3 build SensorSelectView and MdDisplayCustomView
 * pages, and any other kind builds an LdDisplayCustomView for PA400B. Every built page shares the
 * owner's title bar. onSettingChanged copies a loaded ComputerSetting into the page's three
 * SettingValues. onSelected reacts to the result of a write started by SettingsClickListener2 with
 * kind 1, which also creates kinds 2 to 4 for the item pages.
 */
package app.ui;

import android.view.View;

import app.core2.ViewUtils;
import app.trip.CommandDispatcher;
import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.ComputerSetting;

/**
 * Callbacks and page factory for the display customization screen.
 */
public final class ComputerSettingViewFactory implements IndexListener, ComputerSettingListener, SlideTarget {

    public final DisplayCustomizationView page;
    public final int kind;

    public ComputerSettingViewFactory(final DisplayCustomizationView page, final int kind) {
        this.kind = kind;
        this.page = page;
    }

    /**
     * Index 0 returns to the previous page with every flag false; any other index shows the save
     * error with a CommandDispatcher (mode 27) as its callback.
     */
    @Override
    public void onSelected(final int index) {
        final DisplayCustomizationView page2 = page;
        if (index == 0) {
            PageTransitions.showPreviousPage(ViewUtils.getParentFlipper(page2), null, false, false, false);
        } else {
            page2.handler.showSaveError(new CommandDispatcher(this, 27));
        }
    }

    @Override
    public void onSettingChanged(final ComputerSetting computerSetting) {
        final DisplayCustomizationView page2 = page;
        // A null setting leaves all page state unchanged and only shows the loading-error message.
        if (computerSetting == null) {
            page2.handler.showMessage(R.string.mes_loading_from_cc_error, new CommandDispatcher(this, 26));
            return;
        }
        // The object is kept so SettingsClickListener2 can compare edits against it and write it
        // back.
        page2.computerSetting = computerSetting;
        final byte b = computerSetting.upperItem;
        page2.upperItem.value = b;
        byte b2 = computerSetting.middleItem;
        page2.middleItem.value = b2;
        byte b3 = computerSetting.lowerItem;
        page2.lowerItem.value = b3;
        // Called only after all three values have been copied.
        page2.resetValues();
    }

    @Override
    public boolean accepts(final View view) {
        // The cases mirror getContentView, so a view passes only if it is the class this kind
        // builds; for example, kind 4 falls to the default and matches LdDisplayCustomView.
        switch (kind) {
            case 2:
                if ((view instanceof SensorSelectView)) {
                    return true;
                }
                break;
            case 3:
                if ((view instanceof MdDisplayCustomView)) {
                    return true;
                }
                break;
            default:
                if ((view instanceof LdDisplayCustomView)) {
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public View getContentView() {
        switch (kind) {
            case 2:
                final DisplayCustomizationView page2 = this.page;
                final SensorSelectView view2 = new SensorSelectView(page2.getContext());
                view2.setFunctionView(page2.titleBar);
                return view2;
            case 3:
                final DisplayCustomizationView page3 = this.page;
                final MdDisplayCustomView view3 = new MdDisplayCustomView(page3.getContext());
                view3.setFunctionView(page3.titleBar);
                return view3;
            default:
                final DisplayCustomizationView page = this.page;
                final LdDisplayCustomView view = new LdDisplayCustomView(page.getContext(), DeviceModel2.PA400B);
                view.setFunctionView(page.titleBar);
                return view;
        }
    }
}
