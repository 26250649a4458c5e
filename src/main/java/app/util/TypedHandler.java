/*
 * One class that implements several callback and helper interfaces, with `kind` choosing which
 * role an instance plays and what `target`, `payload` and `count` hold in that role. Display-mode
 * roles read a CyclingComputer2 from `target`: onStart schedules a repeating BlinkTask, refresh
 * redraws from the parity of `count`, and onStop cancels the task. The int-only constructor sets
 * up either a string buffer that flushBuffer drains to a DataOutputStream, or a small pool that
 * release and pop share under one lock. Other roles forward stored values to services, receivers,
 * settings views and a logging stream. parseColor is a static factory that builds kind 14
 * instances holding either a gradient shader or a color state list.
 */
package app.util;

import app.account.AccountStore;
import app.ble.SensorStore2;
import app.broadcast.AndroidCompatHelper;
import app.broadcast.CyclingService;
import app.broadcast.DispatchHandler;
import app.broadcast.ServiceCallback;
import app.broadcast.UploaderService2;
import app.broadcast.UploaderServiceCallback;
import app.compat.FragmentManagerDelegate;
import app.res.ResourceUtil;
import app.core2.LocalReceiverManager;
import app.core2.ReceiverCallback;
import app.cycling.core.ButtonAction2;
import app.cycling.core.CyclingComputer2;
import app.cycling.core.DeviceState;
import app.cycling.core.SegmentDisplayWriter;
import app.dialog.SimpleDialogFragment;
import app.display.DisplayItem;
import app.core.MultiTaskHandler;
import app.res.ResourceIds;
import app.sensor.Channel;
import app.sensor.Config;
import app.screen.ScreenContext;
import app.screen.ScreenDispatcher;
import app.task.BlinkTask;
import app.trip2.AppPreferences;
import app.trip2.DeviceSettings;
import app.trip2.DeviceSettingsManager;
import app.trip2.SettingsStore;
import app.ui.ActionHost;
import app.ui.AutoLapView;
import app.ui.CountdownView;
import app.ui.DivisionGridView;
import app.ui.LapPageSettingsView;
import app.ui.LapScreenSettingView;
import app.ui.MapController;
import app.ui.MapReadyHandler;
import app.ui.ScreenSwapView;
import app.ui.SlideTarget;
import app.ui.ValueListener;
import app.work.Notifier;
import ble.protocol.PeripheralIDMapper;
import ble.protocol.TypeFlags;

import com.fenmeno.cycling.R;
import com.fenmeno.cycling.type.Accounts;
import com.fenmeno.cycling.type.Appendix;
import com.fenmeno.cycling.type.Notifications;
import com.fenmeno.cycling.widget.DraggableButton;
import com.google.api.client.util.StreamingContent;
import com.google.api.client.util.LoggingByteArrayOutputStream;
import com.google.api.client.util.LoggingOutputStream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.res.ColorStateListInflaterCompat;
import androidx.core.content.res.TypedArrayUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Multi-purpose handler; {@code kind} selects which of the implemented roles an instance plays.
 */
public final class TypedHandler implements ServiceCallback, DeviceState, StreamingContent, UploaderServiceCallback,
        ReceiverCallback, SlideTarget, ValueListener, Notifier {
    /**
     * Fixed at construction; every method that switches on it sends unlisted kinds to its default
     * branch.
     */
    public final int kind;
    /**
     * Meaning depends on the role: pool fill level, bytes flushed, log size limit, screen or cell
     * index, button-blink parity, or a default color.
     */
    public int count;
    public final Object payload;
    /**
     * Not final, so it can be assigned after construction; flushBuffer reads its DataOutputStream
     * from here, and the kind 6 constructor never sets it.
     */
    public Object target;

    public TypedHandler(Object target, int count, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.count = count;
        this.payload = payload;
    }

    /**
     * Kind 6 gets an empty StringBuilder and no stream, so until `target` is assigned, flushBuffer
     * only counts bytes. Every other kind passed here becomes a pool of four slots.
     */
    public TypedHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 6:
                payload = new StringBuilder();
                return;
            default:
                // object pool: payload holds the slots, target is the lock
                payload = new Object[4];
                target = new Object();
                return;
        }
    }

    public TypedHandler(Object payload, Object target, int count, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
        this.count = count;
    }

    public TypedHandler(LinearLayout layout, Object payload, int count, int kind) {
        this.kind = kind;
        this.target = layout;
        this.payload = payload;
        this.count = count;
    }

    public TypedHandler(int count, Object payload, Object target, int kind) {
        this.kind = kind;
        this.count = count;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Kind 2 drives the display. The BlinkTask in payload is what onStart schedules and onStop
     * cancels under task id 1.
     */
    public TypedHandler(CyclingComputer2 computer) {
        this.kind = 2;
        this.target = computer;
        this.payload = new BlinkTask(this, 5);
    }

    /**
     * `count` holds the size limit that writeTo passes to the LoggingOutputStream, and `target`
     * holds the Logger that receives the captured body.
     */
    public TypedHandler(StreamingContent content, Logger logger, int contentLimit) {
        this.kind = 3;
        Level level = Level.CONFIG;
        this.payload = content;
        this.target = logger;
        this.count = contentLimit;
    }

    /**
     * Kind 5 keeps the values that sendAccountsRequest forwards to the uploader: the name string,
     * the count and the Appendix.
     */
    public TypedHandler(String name, int count, Appendix appendix) {
        this.kind = 5;
        this.payload = name;
        this.count = count;
        this.target = appendix;
    }

    /**
     * Builds a kind 14 result from an XML color resource. A `gradient` root gives a Shader in
     * `payload` and null in `target`. A `selector` root gives a null `payload`, the ColorStateList
     * in `target` and its default color in `count`. Any other root tag throws.
     */
    public static TypedHandler parseColor(Resources resources, int resId, Resources.Theme theme) throws IOException, XmlPullParserException {
        int type;
        XmlResourceParser parser = resources.getXml(resId);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // Advances until the first START_TAG (2). It stops at END_DOCUMENT (1) if the resource has
        // no element, which the check below turns into an exception.
        do {
            type = parser.next();
            if (type == 2) break;
        } while (type != 1);
        if (type != 2) {
            throw new XmlPullParserException("No start tag found");
        }

        String tag = parser.getName();

        if (tag.equals("gradient")) {

            String gradientTag = parser.getName();
            if (!gradientTag.equals("gradient")) {
                String message = parser.getPositionDescription()
                    + ": invalid gradient color tag "
                    + gradientTag;
                throw new XmlPullParserException(message);
            }
            // Each gradient attribute is read from this array only when the XML sets it in the
            // android namespace. An absent attribute falls back to 0, so a missing startColor
            // yields color 0.
            TypedArray gradientAttrs = TypedArrayUtils.obtainAttributes(resources, theme, attrs, ResourceIds.textAttrs);
            float defaultValue = 0.0f;
            float startX =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "startX") != null
                    ? gradientAttrs.getFloat(8, 0.0f)
                    : defaultValue;
            float startY =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "startY") != null
                    ? gradientAttrs.getFloat(9, 0.0f)
                    : defaultValue;
            float endX =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "endX") != null
                    ? gradientAttrs.getFloat(10, 0.0f)
                    : defaultValue;
            float endY =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "endY") != null
                    ? gradientAttrs.getFloat(11, 0.0f)
                    : defaultValue;
            float centerX =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerX") != null
                    ? gradientAttrs.getFloat(3, 0.0f)
                    : defaultValue;
            float centerY =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerY") != null
                    ? gradientAttrs.getFloat(4, 0.0f)
                    : defaultValue;
            int gradientType =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "type") != null
                    ? gradientAttrs.getInt(2, 0)
                    : 0;
            int startColor =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "startColor") != null
                    ? gradientAttrs.getColor(0, 0)
                    : 0;
            // Decides the fallback used when no item children exist: three stops if a centerColor
            // was given, otherwise two.
            boolean hasCenterColor =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerColor") != null;
            int centerColor =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "centerColor") != null
                    ? gradientAttrs.getColor(7, 0)
                    : 0;
            int endColor =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "endColor") != null
                    ? gradientAttrs.getColor(1, 0)
                    : 0;
            int tileModeValue =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "tileMode") != null
                    ? gradientAttrs.getInt(6, 0)
                    : 0;
            float gradientRadius =
                parser.getAttributeValue("http://schemas.android.com/apk/res/android", "gradientRadius")
                        != null
                    ? gradientAttrs.getFloat(5, 0.0f)
                    : 0.0f;
            // The array must be recycled before the item loop, which obtains a fresh array for
            // each item.
            gradientAttrs.recycle();
            // Only direct children count as items. For a gradient at depth 1, innerDepth is 2. Its
            // closing END_TAG (3) reports depth 1, which is below 2 and ends the loop, and
            // elements nested deeper are skipped.
            int innerDepth = parser.getDepth() + 1;
            XmlPullParser itemParser = parser;
            ArrayList offsets = new ArrayList(20);
            ArrayList colors = new ArrayList(20);
            while (true) {
                int next = itemParser.next();
                if (next == 1) {
                    break;
                }
                int depth = itemParser.getDepth();
                if (depth < innerDepth && next == 3) {
                    break;
                }
                if (next == 2 && depth <= innerDepth && itemParser.getName().equals("item")) {
                    TypedArray itemAttrs = TypedArrayUtils.obtainAttributes(resources, theme, attrs, ResourceIds.iconAttrs);
                    boolean hasColor = itemAttrs.hasValue(0);
                    boolean hasOffset = itemAttrs.hasValue(1);
                    // An item that lacks either attribute aborts the whole parse instead of being
                    // skipped.
                    if (!hasColor || !hasOffset) {
                        throw new XmlPullParserException(
                            itemParser.getPositionDescription()
                                + ": <item> tag requires a 'color' attribute and a 'offset' attribute!");
                    }
                    int itemColor = itemAttrs.getColor(0, 0);
                    float offset = itemAttrs.getFloat(1, 0.0f);
                    itemAttrs.recycle();
                    // Colors and offsets are appended together, so both lists stay the same length
                    // and index i pairs color i with offset i.
                    colors.add(Integer.valueOf(itemColor));
                    offsets.add(Float.valueOf(offset));
                }
            }
            // Explicit items take precedence over the startColor, centerColor and endColor
            // attributes. The shaders below read the color array from the host's `target` and the
            // positions from its `state`.
            ActionHost gradientColorStops = colors.size() > 0 ? new ActionHost(colors, offsets) : null;
            if (gradientColorStops == null) {
                if (hasCenterColor) {
                    gradientColorStops = new ActionHost(startColor, centerColor, endColor);
                } else {
                    gradientColorStops = new ActionHost(startColor, endColor);
                }
            }
            Shader shader = null;
            // Type 1 is radial and type 2 is sweep; type 0 or any unrecognised value falls to the
            // linear default.
            switch (gradientType) {
                default:
                    Shader.TileMode linearMode = Shader.TileMode.CLAMP;
                    // Tile mode 1 maps to REPEAT and 2 to MIRROR; 0 or any other value keeps
                    // CLAMP.
                    switch (tileModeValue) {
                        case 0:
                            break;
                        case 1:
                            linearMode = Shader.TileMode.REPEAT;
                            break;
                        case 2:
                            linearMode = Shader.TileMode.MIRROR;
                            break;
                        default:
                            break;
                    }
                    shader =
                        new LinearGradient(
                            startX,
                            startY,
                            endX,
                            endY,
                            (int[]) gradientColorStops.target,
                            (float[]) gradientColorStops.state,
                            linearMode);
                    break;
                case 1:
                    // A radial gradient with a missing radius reads as 0.0 and is rejected here,
                    // as is a negative radius.
                    if (gradientRadius <= 0.0f) {
                        throw new XmlPullParserException(
                            "<gradient> tag requires 'gradientRadius' attribute with radial type");
                    }
                    Shader.TileMode radialMode = Shader.TileMode.CLAMP;
                    switch (tileModeValue) {
                        case 0:
                            break;
                        case 1:
                            radialMode = Shader.TileMode.REPEAT;
                            break;
                        case 2:
                            radialMode = Shader.TileMode.MIRROR;
                            break;
                        default:
                            break;
                    }
                    shader =
                        new RadialGradient(
                            centerX,
                            centerY,
                            gradientRadius,
                            (int[]) gradientColorStops.target,
                            (float[]) gradientColorStops.state,
                            radialMode);
                    break;
                // The sweep gradient takes no tile mode, so any tileMode value is ignored for this
                // type.
                case 2:
                    shader =
                        new SweepGradient(
                            centerX,
                            centerY,
                            (int[]) gradientColorStops.target,
                            (float[]) gradientColorStops.state);
                    break;
            }
            return new TypedHandler(shader, null, 0, 14);
        }

        if (!tag.equals("selector")) {
            String message = parser.getPositionDescription() + ": unsupported complex color tag " + tag;
            throw new XmlPullParserException(message);
        }

        ColorStateList colorStateList = ColorStateListInflaterCompat.createFromXmlInner(resources, parser, attrs, theme);
        // Leaving `payload` null is what lets hasStatefulColor tell this selector result apart
        // from a gradient result.
        return new TypedHandler((Object) null, (Object) colorStateList, colorStateList.getDefaultColor(), 14);
    }

    /**
     * Encodes the buffered text as UTF-8 and adds the byte length, not the character length, to
     * `count`. For example, "é" adds 2. Bytes are written only when a stream is set and the text
     * is non-empty. The builder is cleared in either case, so text flushed with no stream is
     * counted but lost.
     */
    public final void flushBuffer() throws IOException {
        StringBuilder builder = (StringBuilder) this.payload;
        String text = builder.toString();
        byte[] bytes = text.getBytes("UTF-8");
        int length = bytes.length;
        this.count += length;
        DataOutputStream dataOutputStream = (DataOutputStream) this.target;
        if (dataOutputStream != null && length > 0) {
            dataOutputStream.write(bytes);
        }
        builder.setLength(0);
    }

    @Override
    public final Object notifyListener() {
        // `payload` must be a ScreenContext and `target` a DisplayItem. The item is dispatched
        // with count + 1, so a stored 0 is sent as 1, and `count` itself is left unchanged.
        ScreenDispatcher dispatcher = ((ScreenContext) this.payload).dispatcher;
        int next = this.count + 1;
        dispatcher.dispatch((DisplayItem) this.target, next);
        return null;
    }

    /**
     * Returns an item to the pool under the lock in `target`, the same lock pop uses. The scan
     * compares references, so an equal but distinct object is accepted while the same instance
     * twice throws. When all slots are full (4 for the int constructor), the item is dropped
     * silently.
     */
    public final void release(Object item) {
        synchronized (this.target) {
            int i = 0;
            while (true) {
                int size = this.count;
                Object[] slots = (Object[]) this.payload;
                if (i >= size) {
                    if (size < slots.length) {
                        slots[size] = item;
                        this.count = size + 1;
                    }
                    return;
                } else if (slots[i] == item) {
                    throw new IllegalStateException("Already in the pool!");
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Takes the most recently released item, so the pool is last in, first out, and returns null
     * when it is empty. The vacated slot is nulled so the pool no longer references the returned
     * item.
     */
    public final Object pop() {
        synchronized (this.target) {
            int size = this.count;
            if (size <= 0) {
                return null;
            }
            int last = size - 1;
            Object[] slots = (Object[]) this.payload;
            Object item = slots[last];
            slots[last] = null;
            this.count = last;
            return item;
        }
    }

    @Override
    public final void onStart(DeviceState previousMode) {
        DispatchHandler dispatchHandler = CyclingComputer2.BUFFER_POOL;
        dispatchHandler.cancelTask(1);
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        dispatchHandler.scheduleRepeating(1, (BlinkTask) this.payload, 0L, 1000L);
        this.count = 0;
    }

    @Override
    public final boolean accepts(View view) {
        switch (this.kind) {
            case 9:
                return view instanceof DivisionGridView;
            default:
                return view instanceof LapPageSettingsView;
        }
    }

    @Override
    public final View getContentView() {
        // Kind 9 reads a ScreenSwapView from `target`, a Channel from `payload` and the available
        // screen count from `count`. The default branch reads a LapScreenSettingView and a Config
        // instead and builds the lap page.
        switch (this.kind) {
            case 9: {
                ScreenSwapView screenSwapView = (ScreenSwapView) this.target;
                Context context = screenSwapView.getContext();
                FragmentManagerDelegate fragmentDelegate = screenSwapView.clearListeners;
                DeviceSettingsManager settingsManager = screenSwapView.store;
                DivisionGridView divisionGridView = new DivisionGridView(context);
                divisionGridView.cellViews = new View[0];
                divisionGridView.screenLayout = new Channel();
                divisionGridView.settingsStore = new MultiTaskHandler(context, fragmentDelegate, settingsManager, 4);
                divisionGridView.setOrientation(1);
                // The view inflates its layout into itself before any dimension, drawable or
                // setter values are applied.
                View.inflate(
                    divisionGridView.getContext(), R.layout.device_peripheral_cc_display_custom_page, divisionGridView);
                divisionGridView.cellSpacing =
                    divisionGridView
                        .getResources()
                        .getDimension(R.dimen.text_size_medium);
                Drawable drawable = ResourceUtil.getDrawable(divisionGridView.getContext(), R.drawable.plus);
                divisionGridView.cellWidth =
                    divisionGridView
                        .getResources()
                        .getDimensionPixelSize(R.dimen.default_height);
                // The cell size comes from the intrinsic height of the plus drawable, so it
                // follows that image's density-specific size.
                divisionGridView.cellHeight = drawable.getIntrinsicHeight();
                divisionGridView.pageCount = ResourceUtil.getColor(divisionGridView.getContext(), R.color.black);
                divisionGridView.setFunctionView(screenSwapView.functionView);
                divisionGridView.setFunctionListView(screenSwapView.functionListView);
                divisionGridView.setScreen((Channel) this.payload);
                divisionGridView.setAvailableScreenCount(this.count);
                divisionGridView.setScreenSetID(screenSwapView.screenSetId);
                return divisionGridView;
            }
            default: {
                LapScreenSettingView lapScreenSettingView = (LapScreenSettingView) this.target;
                Context context = lapScreenSettingView.getContext();
                FragmentManagerDelegate fragmentDelegate = lapScreenSettingView.mapState;
                DeviceSettingsManager settingsManager = lapScreenSettingView.lapSettings;
                LapPageSettingsView lapPageSettingsView = new LapPageSettingsView(context);
                lapPageSettingsView.cellViews = new View[0];
                lapPageSettingsView.defaultLapScreen = new Config();
                lapPageSettingsView.dividerLabels = new MultiTaskHandler(context, fragmentDelegate, settingsManager, 4);
                lapPageSettingsView.setOrientation(1);
                View.inflate(
                    lapPageSettingsView.getContext(),
                    R.layout.device_peripheral_cc_lap_custom_page,
                    lapPageSettingsView);
                lapPageSettingsView.dpScale =
                    lapPageSettingsView.getResources().getDimension(R.dimen.text_size_medium);
                Drawable drawable =
                    ResourceUtil.getDrawable(lapPageSettingsView.getContext(), R.drawable.plus);
                lapPageSettingsView.cellHeight =
                        lapPageSettingsView.getResources().getDimensionPixelSize(R.dimen.default_height);
                lapPageSettingsView.cellPadding = drawable.getIntrinsicHeight();
                lapPageSettingsView.columnCount = ResourceUtil.getColor(lapPageSettingsView.getContext(), R.color.black);
                lapPageSettingsView.setFunctionView(lapScreenSettingView.functionView);
                lapPageSettingsView.setFunctionListView(lapScreenSettingView.functionListView);
                lapPageSettingsView.setLapScreen((Config) this.payload);
                lapPageSettingsView.setAvailableScreenCount(this.count);
                return lapPageSettingsView;
            }
        }
    }

    @Override
    public final void onButton(ButtonAction2 buttonAction) {
        if (buttonAction == ButtonAction2.Pressed1Sec) {
            ((CyclingComputer2) this.target).packetSender.onPause();
        } else if (buttonAction == ButtonAction2.Pressed3Sec) {
            ((CyclingComputer2) this.target).packetSender.onReset();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Object receiverManager = this.payload;
        switch (this.kind) {
            case 7:
                if ("ok".equals(intent.getStringExtra("status"))) {
                    int number = intent.getIntExtra("number", 0);
                    SettingsStore settingsStore = SettingsStore.INSTANCE;
                    CountdownView countdownView = (CountdownView) this.target;
                    FragmentManagerDelegate fragmentManagerDelegate = countdownView.context;
                    // `count` selects which countdown value is edited: 0 for distance, 1 for time,
                    // 2 for altitude. A number of 0 or below saves nothing and shows an
                    // out-of-range dialog, with limits 1 to 999 for distance and 1 to 9999 for
                    // altitude.
                    int i = this.count;
                    if (i == 0) {
                        if (number > 0) {
                            SharedPreferences.Editor editor = settingsStore.prefs.edit();
                            editor.putInt("countdown_distance", number);
                            // commit writes the preference synchronously, before the display
                            // update below reads it back.
                            editor.commit();
                        } else {
                            String string = countdownView.getContext().getString(R.string.mes_out_of_range, 1, 999);
                            SimpleDialogFragment.newInstance(string, countdownView.getContext().getString(R.string.dialog_ok), null).showNowIn(countdownView.getContext(), fragmentManagerDelegate);
                        }
                    } else if (i == 1) {
                        if (number > 0) {
                            SharedPreferences.Editor editor = settingsStore.prefs.edit();
                            editor.putInt("countdown_time", number);
                            editor.commit();
                        } else {
                            String string2 = countdownView.getContext().getString(R.string.mes_out_of_range2);
                            SimpleDialogFragment.newInstance(string2, countdownView.getContext().getString(R.string.dialog_ok), null).showNowIn(countdownView.getContext(), fragmentManagerDelegate);
                        }
                    } else if (i == 2) {
                        if (number > 0) {
                            SharedPreferences.Editor editor = settingsStore.prefs.edit();
                            editor.putInt("countdown_altitude", number);
                            editor.commit();
                        } else {
                            String string3 = countdownView.getContext().getString(R.string.mes_out_of_range, 1, 9999);
                            SimpleDialogFragment.newInstance(string3, countdownView.getContext().getString(R.string.dialog_ok), null).showNowIn(countdownView.getContext(), fragmentManagerDelegate);
                        }
                    }
                    // Any positive number refreshes the display and notifies the settings manager,
                    // even when `count` matched none of the three branches and nothing was saved.
                    if (number > 0) {
                        CountdownView.updateDisplay(countdownView, i);
                        DeviceSettingsManager deviceSettingsManager = countdownView.settings;
                        deviceSettingsManager.dispatcher3.runWhenBound(new androidx.emoji2.text.c_2(25));
                    }
                }
                ((LocalReceiverManager) receiverManager).unregisterFromSystem();
                return;
            case 12:
                if ("ok".equals(intent.getStringExtra("status"))) {
                    int lapNumber = intent.getIntExtra("number", 0);
                    SettingsStore settingsStore2 = SettingsStore.INSTANCE;
                    AutoLapView autoLapView = (AutoLapView) this.target;
                    // For auto-lap, a mode of 0 edits distance and any other mode edits time. The
                    // same rule as above applies: a non-positive number saves nothing and shows a
                    // dialog.
                    int lapMode = this.count;
                    if (lapMode == 0) {
                        if (lapNumber > 0) {
                            SharedPreferences.Editor editor = settingsStore2.prefs.edit();
                            editor.putInt("auto_lap_distance", lapNumber);
                            editor.commit();
                        } else {
                            String string4 = autoLapView.getContext().getString(R.string.mes_out_of_range, 1, 999);
                            SimpleDialogFragment.newInstance(string4, autoLapView.getContext().getString(R.string.dialog_ok), null).showNowIn(autoLapView.getContext(), autoLapView.screenHost);
                        }
                    } else if (lapNumber > 0) {
                        SharedPreferences.Editor editor = settingsStore2.prefs.edit();
                        editor.putInt("auto_lap_time", lapNumber);
                        editor.commit();
                    } else {
                        String string5 = autoLapView.getContext().getString(R.string.mes_out_of_range2);
                        SimpleDialogFragment.newInstance(string5, autoLapView.getContext().getString(R.string.dialog_ok), null).showNowIn(autoLapView.getContext(), autoLapView.screenHost);
                    }
                    if (lapNumber > 0) {
                        AutoLapView.updateLapView(autoLapView, lapMode);
                    }
                }
                ((LocalReceiverManager) receiverManager).unregisterFromSystem();
                return;
            default:
                MapController mapController = (MapController) this.target;
                mapController.mapFragment.getMapAsync(new MapReadyHandler(this, 2));
                return;
        }
    }

    @Override
    public final void onServiceReady(CyclingService cyclingService) throws RemoteException {
        switch (this.kind) {
            case 1: {
                int characteristics = this.count;
                boolean settingsFlag = (characteristics & 4) != 0;
                boolean knownType = TypeFlags.isKnownType(characteristics);
                DeviceSettings deviceSettings = (DeviceSettings) this.payload;
                // With flag bit 4 clear and an unrecognised type, the full settings are not sent;
                // a local broadcast reports the device address and flags instead. For example,
                // flags of 4 always take the apply branch.
                if (!settingsFlag && !knownType) {
                    Intent intent = new Intent("ACTION_CC_OVERWROTE_SETTINGS");
                    intent.putExtra("address", deviceSettings.deviceId);
                    intent.putExtra("CEDSCharacteristics", characteristics);
                    AndroidCompatHelper.getLocalBroadcaster((Context) this.target).sendBroadcast(intent);
                } else {
                    cyclingService.applyAllSettings(
                            deviceSettings.buildComputerSetting(),
                            deviceSettings.buildComputerSetting2(),
                            deviceSettings.buildExternalDisplaySetting(),
                            deviceSettings.buildFiveScreenSetting(),
                            deviceSettings.loadLapScreenSetting(),
                            DeviceSettings.buildWaypoints(),
                            SensorStore2.INSTANCE.getSwitches(deviceSettings.deviceId));
                }
                // Notifications, alarms, power save and page are sent in both branches, so they
                // reach the service even when the full settings were withheld.
                Notifications notifications = deviceSettings.buildNotifications();
                cyclingService.setNotifications(notifications);
                cyclingService.setAlarms(
                        notifications.switch8Enabled,
                        notifications.mailFetchInterval,
                        AccountStore.INSTANCE.accounts);
                cyclingService.setPowerSave(deviceSettings.hasSwitch(1024));
                cyclingService.setPage(deviceSettings.getCustomAvrPowerTime());
                return;
            }
            default:
                cyclingService.setWaypointPages(this.count, (ArrayList) this.payload, (ArrayList) this.target);
                return;
        }
    }

    public final boolean hasStatefulColor() {
        // True only for a selector result whose color list is stateful. A gradient result has a
        // non-null `payload` and so returns false.
        return this.payload == null && ((ColorStateList) this.target) != null && ((ColorStateList) this.target).isStateful();
    }

    @Override
    public final void onValueChanged(int i) {
        switch (this.kind) {
            case 8:
                DivisionGridView divisionGridView = (DivisionGridView) this.target;
                if (i >= 0) {
                    // The cast keeps only the low 8 bits, so indices above 127 are stored as
                    // negative bytes.
                    divisionGridView.screenLayoutPending.channelData[this.count] = (byte) i;
                    DraggableButton draggableButton = (DraggableButton) this.payload;
                    draggableButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    draggableButton.setText(divisionGridView.getResources().getText(PeripheralIDMapper.DISPLAY_FUNCTION_NAMES[i]));
                    draggableButton.fitTextSize(divisionGridView.cellSpacing);
                }
                // 4 is View.INVISIBLE, so the list keeps its layout space while hidden.
                divisionGridView.functionListView.setVisibility(4);
                divisionGridView.functionView.getButton().setEnabled(true);
                return;
            default:
                LapPageSettingsView lapPageSettingsView = (LapPageSettingsView) this.target;
                if (i >= 0) {
                    lapPageSettingsView.lapScreen.configData[this.count] = (byte) i;
                    DraggableButton draggableButton2 = (DraggableButton) this.payload;
                    draggableButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    draggableButton2.setText(lapPageSettingsView.getResources().getText(PeripheralIDMapper.LAP_FUNCTION_NAMES[i]));
                    draggableButton2.fitTextSize(lapPageSettingsView.dpScale);
                }
                lapPageSettingsView.functionListView.setVisibility(4);
                lapPageSettingsView.functionView.getButton().setEnabled(true);
                return;
        }
    }

    @Override
    public final void sendAccountsRequest(UploaderService2 uploaderService2) throws RemoteException {
        Accounts accounts = AppPreferences.INSTANCE.getAccounts();
        // Units setting 1 is sent as the boolean flag; any other value sends false.
        boolean altUnits = SettingsStore.INSTANCE.getUnits() == 1;
        Appendix appendix = (Appendix) this.target;
        int count = this.count;
        uploaderService2.uploadActivityWithAppendix((String) this.payload, accounts, count, null, altUnits, appendix);
    }

    @Override
    public final void refresh() {
        CyclingComputer2 cyclingComputer2 = (CyclingComputer2) this.target;
        SegmentDisplayWriter segmentDisplayWriter = cyclingComputer2.encoder;
        segmentDisplayWriter.setDefaultMode();
        segmentDisplayWriter.setModeBits(cyclingComputer2.flagT ? 2 : 1);
        SegmentDisplayWriter segmentDisplayWriter2 = cyclingComputer2.encoder;
        segmentDisplayWriter2.clearAllSegments();
        // An odd `count` shows the distance, in miles (1609.344 m each) or kilometres, capped at
        // 999.99 and written in hundredths. For example, 12345 m in metric gives 12.345 km,
        // written as about 1234. An even `count` copies PATTERN_B into buffer bytes 5 to 9
        // instead.
        if ((this.count & 1) != 0) {
            float min = Math.min(cyclingComputer2.distanceValue / (cyclingComputer2.useImperial ? 1609.344f : 1000.0f), 999.99f);
            cyclingComputer2.encoder.writeNumber(false, (int) (min * 100.0f), 2, 1);
            cyclingComputer2.encoder.setIconBits(25, 1);
        } else {
            SegmentDisplayWriter segmentDisplayWriter3 = cyclingComputer2.encoder;
            System.arraycopy(SegmentDisplayWriter.PATTERN_B, 0, segmentDisplayWriter3.buffer, 5, 5);
        }
        cyclingComputer2.encoder.clearLowerRegion();
        cyclingComputer2.encoder.clearSecondaryIcons();
        // The flags and indicators are applied last, so they draw over the freshly cleared and
        // written segments.
        CyclingComputer2.applyFlags(cyclingComputer2);
        cyclingComputer2.updateIndicators();
    }

    /**
     * Cancels the same task id 1 that onStart schedules.
     */
    @Override
    public final void onStop() {
        CyclingComputer2.BUFFER_POOL.cancelTask(1);
    }

    @Override
    public final void writeTo(OutputStream outputStream) throws IOException {
        Level level = Level.CONFIG;
        int limit = this.count;
        Object logger = this.target;
        StreamingContent content = (StreamingContent) this.payload;
        LoggingOutputStream loggingStream = new LoggingOutputStream(outputStream, (Logger) logger, level, limit);
        LoggingByteArrayOutputStream logStream = loggingStream.getLogStream();
        try {
            content.writeTo(loggingStream);
        } finally {
            logStream.close();
        }
        outputStream.flush();
    }
}
