package androidx.media;

/**
 * The app's own static helpers that a shrinker moved into this library package.
 */
public class a_2 {

    /** The main activity while it exists: MainActivity sets it in onCreate and clears it in onDestroy. */
    public static android.app.Activity l;

    /** True while the main activity is started, from its onStart to its onStop. */
    public static boolean m;

    /**
     * The applications installed on the device; MailAccountStore picks the mail apps whose
     * notifications are forwarded from them.
     */
    public static java.util.ArrayList m(android.content.Context context) {
        return new java.util.ArrayList(context.getPackageManager().getInstalledApplications(0));
    }

    /** The screen density of context: dp times this gives px. */
    public static float o(android.content.Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Dismisses the dialog fragment that manager holds under tag, if there is one. */
    public static void i(app.compat.FragmentManagerDelegate manager, String tag) {
        androidx.fragment.app.Fragment fragment = manager.delegate.findFragmentByTag(tag);
        if (fragment != null) {
            ((androidx.fragment.app.DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    /** Shows dialog in manager under tag at once. */
    public static void Q(androidx.fragment.app.DialogFragment dialog, app.compat.FragmentManagerDelegate manager, String tag) {
        dialog.showNow(manager.delegate, tag);
    }

    /**
     * Firmware version text such as "2.2.1.a" as one comparable number, one byte a part: digits
     * give their value and a letter its character code. Null or missing parts count as 0.
     */
    public static int I(String version) {
        int result = 0;
        String[] parts = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < 4; i++) {
            int value = 0;
            if (i < parts.length && parts[i].length() > 0) {
                try {
                    value = Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    value = parts[i].charAt(0);
                }
            }
            result = (result << 8) | (value & 0xff);
        }
        return result;
    }

    /**
     * Version text such as "1.9.1" as one comparable number, 16 bits a part: 1.9.1 gives
     * 0x1_0009_0001. Null, or a part that is not a number, gives 0.
     */
    public static long J(String version) {
        if (version == null) {
            return 0L;
        }
        String[] parts = version.split("\\.");
        long result = 0L;
        for (int i = 0; i < 3; i++) {
            long value = 0L;
            if (i < parts.length) {
                try {
                    value = Long.parseLong(parts[i].trim());
                } catch (NumberFormatException e) {
                    return 0L;
                }
            }
            result = (result << 16) | (value & 0xffff);
        }
        return result;
    }

    /**
     * The package of a browser that serves custom tabs ("android.support.customtabs.action.
     * CustomTabsService"): the default browser when it does, else the first one that does; null
     * when none does.
     */
    public static String r(android.content.Context context) {
        android.content.pm.PackageManager pm = context.getPackageManager();
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("http://www.example.com"));
        android.content.pm.ResolveInfo defaultBrowser = pm.resolveActivity(view, 0);
        String defaultPackage = defaultBrowser != null ? defaultBrowser.activityInfo.packageName : null;
        String first = null;
        for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            android.content.Intent service = new android.content.Intent("android.support.customtabs.action.CustomTabsService");
            service.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(service, 0) != null) {
                if (info.activityInfo.packageName.equals(defaultPackage)) {
                    return defaultPackage;
                }
                if (first == null) {
                    first = info.activityInfo.packageName;
                }
            }
        }
        return first;
    }

    /** Hex text of len bytes of data from off, two lower-case digits a byte. */
    public static String j(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    /** Language code of the device's current locale ("ja", "en"...), sent as the language of the map web requests. */
    public static String q(android.content.Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
