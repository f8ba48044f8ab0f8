package com.solvalix.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

import java.lang.reflect.Method;

/**
 * Vendor ROM checks for the overlay permission (PermissionUtils.canDrawOverlays, below API 23).
 */
class RomUtils {

    /**
     * True on a vendor ROM that keeps its own overlay switch (its version property is set in build.prop).
     */
    static boolean isCustomRom() {
        try {
            BuildProp prop = BuildProp.create();
            return prop.readProperty("ro.miui.ui.version.name", null) != null
                    || prop.readProperty("ro.build.version.emui", null) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The overlay app-op (24, SYSTEM_ALERT_WINDOW) of this app is allowed.
     */
    static boolean hasOverlayPermission(Context context) {
        try {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            Object mode = checkOp.invoke(appOpsMgr, 24, Binder.getCallingUid(), context.getPackageName());
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return false;
    }
}
