/*
 * Routes a click to one of eleven behaviours chosen by actionId. Each behaviour casts target to
 * one specific view class and usually reads value as an index or argument. Cases 0 to 9 cover a
 * calendar broadcast, division selection, opening function lists, toggling or opening channel and
 * lap screens, hiding a destination row, choosing a screen set and forwarding a list choice; any
 * other id opens a mail provider page. The listener keeps nothing beyond its three fields, so
 * actionId has to match the real class of target, or the cast throws ClassCastException.
 */
package app.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import auth.client.ActionHandler;
import app.broadcast.AndroidCompatHelper;
import app.core2.ViewUtils;
import com.fenmeno.cycling.mail.Mail;
import app.util.TypedHandler;
import app.ble.SensorStore2;
import app.sensor.Channel;
import app.sensor.Config;
import app.sensor.DeviceInfo;
import app.trip2.DeviceSettings;
import app.ui.handler.MultiActionHandler;
import com.fenmeno.cycling.type.ScreenSetting;
import com.fenmeno.cycling.widget.DraggableButton;

/**
 * A multi-purpose view.OnClickListener that handles various UI interactions based on an integer action ID.
 * This helps reduce boilerplate by combining different click logic into one class.
 */
public final class ActionClickListener implements View.OnClickListener {

    /**
     * Integer code identifying the type of action to perform when clicked.
     */
    public final int actionId;

    /**
     * The ViewGroup in which this listener is being used (e.g., a list or fragment).
     */
    public final ViewGroup target;

    /**
     * Optional integer parameter used by some actions (e.g., selected item index).
     */
    public int value;
    
    /**
     * Constructor for actions requiring an integer index value.
     *
     * @param target     The ViewGroup where this listener is applied.
     * @param selectedValue An integer to be used when the view is clicked.
     * @param actionId   Integer code that defines which action to perform.
     */
    public ActionClickListener(ViewGroup target, int selectedValue, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.value = selectedValue;
    }

    /**
     * Constructor for actions that don't require an index value.
     *
     * @param target   The ViewGroup containing the clickable element.
     * @param actionId Action type to determine behavior on click.
     */
    public ActionClickListener(ViewGroup target, int actionId) {
        // value is left at its default 0, so any action that reads value acts on index 0 when this
        // constructor is used.
        this.actionId = actionId;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // index is only used by the recount loop in case 3.
        int index = 0;
        switch (actionId) {
            case 0: {
                SummaryView another = (SummaryView) target;
                Intent intent = new Intent("ACTION_CHANGE_TO_CALENDAR");
                // value travels as the "yearAndMonth" extra and is sent through the local
                // broadcaster taken from the summary view's context.
                intent.putExtra("yearAndMonth", this.value);
                AndroidCompatHelper.getLocalBroadcaster(another.getContext()).sendBroadcast(intent);
                return;
            }
            case 1:
                DivisionSelectorView.select((DivisionSelectorView) target, this.value);
                return;
            case 2: {
                int selected = this.value;
                DivisionGridView gridView = (DivisionGridView) target;
                DraggableButton button = (DraggableButton) view;
                // A handler is built from the grid, the slot index, the pressed view (which must
                // be a DraggableButton) and id 8. It becomes the list's listener before the list
                // is shown.
                gridView.functionListView.setListener(new TypedHandler(gridView, selected, button, 8));
                // Disables the function view's button before the list appears.
                gridView.functionView.getButton().setEnabled(false);
                FunctionListView listView = gridView.functionListView;
                int deviceType = gridView.selectedScreen.cedsCharacteristics;
                DeviceSettings settings = gridView.screenSettingsHolder;
                // Which list buttons show depends on the selected screen's characteristic bits and
                // on the features SensorStore2 reports for the settings' device id.
                listView.updateButtonVisibility(deviceType, SensorStore2.INSTANCE.getFeatures(settings.deviceId));
                // 0 is View.VISIBLE.
                gridView.functionListView.setVisibility(0);
                return;
            }
            case 3: {
                ScreenSwapView swapView = (ScreenSwapView) target;
                // This first pass counts the channels enabled before any change, and that count is
                // handed to the next page's handler.
                Channel[] channels = swapView.swapSet.items;
                int count = 0;
                for (Channel channel : channels) {
                    if (channel.enabledFlag) {
                        count++;
                    }
                }
                swapView.getContext();
                int width = view.getWidth();
                // Tap position picks the branch. With a width of 200, a touchX of 120 is past 100
                // and opens the channel's next page. A touchX of exactly 100 toggles the channel,
                // because the test is strict.
                if (swapView.touchX > width / 2) {
                    Channel item = swapView.swapSet.items[this.value];
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(swapView), false, swapView.screenSet,
                            new TypedHandler(swapView, item, count, 9));
                } else {
                    ScreenSetting screenSetting = swapView.swapSet;
                    int selected = this.value;
                    Channel[] items = screenSetting.items;
                    Channel item2 = items[selected];
                    boolean previous = item2.enabledFlag;
                    // The flag is flipped before the recount, so the range check sees the new
                    // state.
                    item2.enabledFlag = !previous;
                    int length = items.length;
                    int enabledCount = 0;
                    for (; index < length; index++) {
                        if (items[index].enabledFlag) {
                            enabledCount++;
                        }
                    }
                    // Between 2 and 5 channels must stay enabled, otherwise the toggle is undone
                    if (enabledCount >= 2 && enabledCount <= 5) {
                        swapView.refreshValues();
                    } else {
                        // Restores the old flag without refreshing. For example, turning off one
                        // of two enabled channels would leave 1, and turning on a sixth would make
                        // 6, so both leave the setting as it was.
                        screenSetting.items[selected].enabledFlag = previous;
                    }
                }
                return;
            }
            case 4:
                // Passes value straight to LapLayoutView.setSecond.
                LapLayoutView.setSecond((LapLayoutView) target, this.value);
                return;
            case 5: {
                int selected = this.value;
                LapPageSettingsView pageSettingsView = (LapPageSettingsView) target;
                DraggableButton button = (DraggableButton) view;
                // Works like case 2 but with handler id 10. The device data comes from
                // pendingItem's address and characteristics instead of the grid's screen settings.
                pageSettingsView.functionListView.setListener(new TypedHandler(pageSettingsView, selected, button, 10));
                pageSettingsView.functionView.getButton().setEnabled(false);
                DeviceInfo info = pageSettingsView.pendingItem;
                String deviceId = info.address;
                pageSettingsView.functionListView.updateButtonVisibility(info.cedsCharacteristics, SensorStore2.INSTANCE.getFeatures(deviceId));
                pageSettingsView.functionListView.setVisibility(0);
                return;
            }
            case 6: {
                LapScreenSettingView lapScreenSettingView = (LapScreenSettingView) target;
                Config[] entities = lapScreenSettingView.editSettings.lapScreens;
                int count2 = 0;
                // Counts enabled lap screens. The count goes with the config at index value to a
                // handler with id 11.
                for (Config entity : entities) {
                    if (entity.enabled) {
                        count2++;
                    }
                }
                Config config = lapScreenSettingView.editSettings.lapScreens[this.value];
                TypedHandler adl = new TypedHandler(lapScreenSettingView, config, count2, 11);
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(lapScreenSettingView), false, lapScreenSettingView.pendingEvent, adl);
                return;
            }
            case 7: {
                DestinationEditView destinationEditView = (DestinationEditView) target;
                destinationEditView.getContext();
                // The row is hidden before the labels are refreshed, so the labels reflect the
                // hidden row.
                destinationEditView.hideRow(this.value);
                destinationEditView.refreshLabels();
                return;
            }
            case 8: {
                ScreenSetupView setupView = (ScreenSetupView) target;
                setupView.getContext();
                int width2 = view.getWidth();
                int half = width2 / 2;
                // Uses the same strict half-width test as case 3. The right half opens the next
                // page with a MultiActionHandler of id 10, and the left half stores value as the
                // screen set.
                if (setupView.touchX > half) {
                    int i = this.value;
                    PageTransitions.showNextPage(ViewUtils.getParentFlipper(setupView), false, setupView.deviceSetting, new MultiActionHandler(setupView, i, 10));
                } else {
                    DeviceSettings settings = setupView.settingsReader;
                    int newId = this.value;
                    SensorStore2 holder = SensorStore2.INSTANCE;
                    SharedPreferences prefs = holder.prefs;
                    String key = settings.deviceId;
                    // "<deviceId>-ScreenSetID" is written only when prefs already hold a string
                    // under the bare device id. updateIcons runs either way, and commit writes
                    // synchronously.
                    if (prefs.getString(key, null) != null) {
                        SharedPreferences.Editor editor = holder.prefs.edit();
                        editor.putInt(key + "-ScreenSetID", newId);
                        editor.commit();
                    }
                    setupView.updateIcons(this.value);
                }
                return;
            }
            case 9: {
                // Hands value to the list's listener; when no listener is set, the click does
                // nothing.
                ValueListener transitionField = ((FunctionListView) target).listener;
                if (transitionField != null) {
                    transitionField.onValueChanged(this.value);
                }
                return;
            }
            default: {
                // value must be a valid index into Mail.PROVIDERS, or the click throws.
                Mail.MailProvider accountTypeModel = Mail.PROVIDERS[this.value];
                String typeName = accountTypeModel.name;
                MailServiceSelectorView serviceSelectorView = (MailServiceSelectorView) target;
                // The next page gets an ActionHandler built from the chosen provider's carrier and
                // name.
                PageTransitions.showNextPage(ViewUtils.getParentFlipper(serviceSelectorView), false, serviceSelectorView.pageData, new ActionHandler(serviceSelectorView, accountTypeModel.carrier, typeName));
                return;
            }
        }
    }
}
