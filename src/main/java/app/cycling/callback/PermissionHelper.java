/*
 * Answers permission questions through the MainActivity held in activity, which must be set before
 * any instance method runs. Below API 23, checks return 0, the granted value, and no rationale is
 * shown. From API 29, group labels come from a fixed permission-to-group table instead of the
 * platform's permission info.
 */
package app.cycling.callback;

import android.content.pm.PackageManager;
import android.os.Build;

import com.fenmeno.cycling.MainActivity;

import app.ui.Callback;

public final class PermissionHelper implements Callback {
    /**
     * The single shared instance; activity is a public field set from outside.
     */
    public static final PermissionHelper instance = new PermissionHelper();
    public Object activity;

    /**
     * Only the seven listed permissions map to a group, and any other string gives an empty group
     * name.
     */
    public static String mapPermissionToGroup(String str) {
        if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(str)) {
            return "android.permission-group.STORAGE";
        }
        if ("android.permission.ACCESS_FINE_LOCATION".equals(str)) {
            return "android.permission-group.LOCATION";
        }
        if ("android.permission.POST_NOTIFICATIONS".equals(str)) {
            return "android.permission-group.NOTIFICATIONS";
        }
        if ("android.permission.BLUETOOTH_SCAN".equals(str)) {
            return "android.permission-group.NEARBY_DEVICES";
        }
        if ("android.permission.READ_PHONE_STATE".equals(str)) {
            return "android.permission-group.PHONE";
        }
        if ("android.permission.READ_CONTACTS".equals(str)) {
            return "android.permission-group.CONTACTS";
        }
        if ("android.permission.RECEIVE_SMS".equals(str)) {
            return "android.permission-group.SMS";
        }
        return "";
    }

    public int checkPermission(String permission) {
        if (Build.VERSION.SDK_INT < 23) {
            return 0;
        }
        return ((MainActivity) activity).checkSelfPermission(permission);
    }

    /**
     * The group name is looked up and its label loaded through the same PackageManager. A
     * NameNotFoundException yields an empty string.
     */
    public String getPermissionGroupLabel(String permission) {
        PackageManager packageManager = ((MainActivity) activity).getPackageManager();
        try {
            String group;
            if (Build.VERSION.SDK_INT >= 29) {
                group = mapPermissionToGroup(permission);
            } else {
                group = packageManager.getPermissionInfo(permission, 0).group;
            }
            return packageManager.getPermissionGroupInfo(group, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean shouldShowRationale(String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ((MainActivity) activity).shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
