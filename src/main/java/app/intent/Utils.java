/*
 * Small static helpers. One gives the varint size of an int, many join strings and numbers, and
 * others build an Intent with one int extra, look up a Region by name and read a binder wrapper
 * from a Parcel. The rest commit a boolean preference, send a local broadcast and add a mail
 * Header.
 */
package app.intent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import androidx.fragment.app.Fragment;

import com.amazonaws.regions.Region;
import com.fenmeno.cycling.service.LoggerService;
import com.google.android.gms.dynamic.IObjectWrapper;

import app.broadcast.AndroidCompatHelper;
import app.core2.LocalReceiverManager;
import app.trip.StringMap;
import app.ui.ScreenSwapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Session;
import javax.mail.Header;

public abstract class Utils {

    /**
     * Only a goes through varintSize (the protobuf size of a as an unsigned 32-bit varint). b, c
     * and d are added unchanged, and the int sum wraps on overflow.
     */
    public static int sumFour(int a, int b, int c, int d) {
        return varintSize(a) + b + c + d;
    }

    public static int varintSize(int value) {
        // Each mask tests whether the value fits in 7, 14, 21 or 28 bits; e.g. 300 needs two
        // bytes, and any negative value has its top bits set and needs five.
        if ((value & -128) == 0) return 1;
        if ((value & -16384) == 0) return 2;
        if ((value & -2097152) == 0) return 3;
        return (value & -268435456) == 0 ? 4 : 5;
    }

    public static int lengthPlus(int base, String text) {
        // String.valueOf turns a null text into "null", so lengthPlus(10, null) returns 14.
        return base + String.valueOf(text).length();
    }

    public static Intent createIntentWithExtra(int extraValue, String action, String extraKey) {
        Intent intent = new Intent(action);
        intent.putExtra(extraKey, extraValue);
        return intent;
    }

    /**
     * The SDK builds its regions itself, so the region comes from its table by name and carries the
     * SDK's own domain for it.
     */
    public static Region createRegionAndAdd(String name, String domain, ArrayList list) {
        Region region = Region.getRegion(name);
        list.add(region);
        return region;
    }

    public static IObjectWrapper readBinderWrapper(Parcel parcel) {
        IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        // The parcel is recycled here, so the caller must not use it after this call.
        parcel.recycle();
        return wrapper;
    }

    public static String buildStringIntIntStr(int initialCapacity, int a, String b) {
        // initialCapacity only sizes the builder; the result is b followed by a, e.g. ("x", 5)
        // gives "x5".
        return new StringBuilder(initialCapacity).append(b).append(a).toString();
    }

    public static String buildStringWithInt(int number, String prefix) {
        return new StringBuilder(prefix).append(number).toString();
    }

    public static String buildStringIntStr(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix).toString();
    }

    public static String appendIntAndString(int number, String text, StringBuilder sb) {
        sb.append(number);
        sb.append(text);
        return sb.toString();
    }

    public static String appendFilePath(File file, StringBuilder sb, String text) {
        sb.append(file.getPath());
        sb.append(text);
        return sb.toString();
    }

    public static String buildStringIntIntStr2(String prefix, int num1, int num2, String suffix) {
        // The suffix goes between the two numbers; e.g. ("a", 1, 2, "-") gives "a1-2".
        return new StringBuilder(prefix).append(num1).append(suffix).append(num2).toString();
    }

    public static String buildStringWithFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concat3(String base, String addition, String suffix) {
        return base + addition + suffix;
    }

    public static String concat2(String base, String addition) {
        return base + addition;
    }

    public static String concatStrings3(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    public static String getSessionProperty(String prefix, String middle, String suffix, Session session) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(middle);
        sb.append(suffix);
        // The three parts are joined into a single property key before the lookup.
        return session.getProperty(sb.toString());
    }

    public static String appendToBuilder(StringBuilder builder, String part1, String part2) {
        // The given builder keeps the added text; the returned string is its full contents, not
        // just the two parts.
        builder.append(part1);
        builder.append(part2);
        return builder.toString();
    }

    public static StringBuilder newBuilderWithInt(int number, String text, String suffix) {
        return new StringBuilder(text).append(number).append(suffix);
    }

    public static StringBuilder newBuilderWith(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder newBuilderTriple(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static void putTwoEntries(byte k1, StringMap map, String v1, byte k2, String v2) {
        map.put(k1, v1);
        map.put(k2, v2);
    }

    public static void putTwoEntriesCopy(byte k1, StringMap map, String v1, byte k2, String v2) {
        map.put(k1, v1);
        map.put(k2, v2);
    }

    public static void putEntryPair(byte k1, StringMap map, String v1, byte k2, String v2) {
        map.put(k1, v1);
        map.put(k2, v2);
    }

    public static void saveBoolean(SharedPreferences prefs, String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public static void sendLoggerIntent(LoggerService service, Intent intent, LocalReceiverManager manager) {
        // The broadcast is sent before the manager unregisters.
        AndroidCompatHelper.getLocalBroadcaster(service).sendBroadcast(intent);
        manager.unregisterFromSystem();
    }

    public static void addHeader(String name, String value, List headers) {
        headers.add(new Header(name, value));
    }

    public static void appendFromReader(ScreenSwapView reader, int index, StringBuilder sb, String text) {
        // Appends to the caller's builder and returns nothing.
        sb.append(reader.getFunctionName(index));
        sb.append(text);
    }

    public static boolean isNotNull(Object obj) {
        return obj != null;
    }
}
