/*
 * Keeps a table from a device key to one or more activities of a vendor settings app, and launches
 * the first of them that the device can resolve, or else the system details page of this app. The
 * private constructor fills the table once. getInstance hands out one lazily created instance, so
 * every caller shares the same map. isSupported lets a caller check a key first, but openSettings
 * accepts any key because of its fallback.
 */
package com.example.myapplication.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the vendor screen where an app is allowed to start on its own and run in the
 * background, so that its alarms keep working. Keys are lower-case manufacturer or brand names.
 */
public class DeviceUtils {

    private static DeviceUtils instance;
    /**
     * The screens for each key are held in the order their pairs were passed to screens, and
     * openSettings tries them in that order.
     */
    private final Map<String, ComponentName[]> settingsScreens = new HashMap<>();

    private DeviceUtils() {
        screens("xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        screens("redmi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // This key has two candidate screens. If the device has no activity for the first one,
        // openSettings tries the second.
        screens("huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        screens("honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        screens("samsung", "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        screens("oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        screens("vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        screens("asus", "com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings");
        screens("nokia", "com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity");
        screens("letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
    }

    public static DeviceUtils getInstance() {
        if (instance == null) instance = new DeviceUtils();
        return instance;
    }

    /**
     * The key must match exactly and is case-sensitive, so callers pass the lower-case name. An
     * unknown key returns false, even though openSettings would still open the fallback page for
     * it.
     */
    public boolean isSupported(String key) {
        return settingsScreens.containsKey(key);
    }

    /** Opens the first of the key's screens the device has, else the app's own settings page. */
    public void openSettings(Context context, String key) {
        PackageManager packageManager = context.getPackageManager();
        if (settingsScreens.containsKey(key)) {
            for (ComponentName screen : settingsScreens.get(key)) {
                Intent intent = new Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity returns null when no installed activity matches the component.
                // Starting such an intent would throw, so the check lets the loop move on to the
                // next candidate instead.
                if (packageManager.resolveActivity(intent, 0) != null) {
                    context.startActivity(intent);
                    return;
                }
            }
        }
        // This is reached for unknown keys and when none of a key's screens resolve. The package:
        // URI selects this app's own details page. NEW_TASK is added because the context may not
        // be an Activity.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The varargs are package and class names in alternating pairs, so n pairs give n
     * ComponentNames. An odd trailing name is dropped by the integer division. Calling this again
     * with the same key replaces that key's earlier entry.
     */
    private void screens(String key, String... packageAndClassNames) {
        ComponentName[] screens = new ComponentName[packageAndClassNames.length / 2];
        for (int i = 0; i < screens.length; i++) {
            screens[i] = new ComponentName(packageAndClassNames[2 * i], packageAndClassNames[2 * i + 1]);
        }
        settingsScreens.put(key, screens);
    }
}
