/*
 * Walks the app through a fixed sequence of runtime permissions and special settings, one item per
 * call to requestNextPermission. Each item goes through requestPermission, which checks the
 * current grant. When the grant is missing, it shows either an explanation dialog whose button
 * fires the system prompt or settings screen, or, after an earlier refusal, showSettingsDialog,
 * which sends the user to settings. The sequence position and the open-dialog flag are static, so
 * every caller in the process shares them. hasAllPermissions and isPermissionGranted only check
 * grants, though canDrawOverlays can open a dialog when given an Activity.
 */
package com.solvalix.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import com.solvalix.estrelka.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/*
 * Requests the permissions the app needs one after another and explains each of them in a dialog.
 */
public class PermissionUtils {
    //Permission request codes (passed to the permission request and to startActivityForResult)
    public static int requestFineLocation = 30000+1;
    public static int requestBackgroundLocation = 30000+2;
    public static int requestPhoneState = 30000+10;
    public static int requestOverlay = 30000+11;
    public static int requestBatteryOptimization = 30000+21;

    /**
     * Built lazily on the first requestNextPermission call from the SDK level and not rebuilt
     * afterwards. It holds five codes on API 29 and later, four on API 23 to 28 (no background
     * location) and three below that.
     */
    static int[] requestCodes;
    /**
     * Position of the next code to request. It only grows and nothing in this class resets it, so
     * once it passes the end every later requestNextPermission returns false.
     */
    static int requestIndex = 0;
    /**
     * True while the explanation dialog from requestPermission is on screen. It is set after
     * show() and cleared by that dialog's dismiss and cancel listeners; showSettingsDialog does
     * not touch it.
     */
    public static boolean dialogShowing = false;

    /**
     * Returns what requestPermission returns for the next code: true when that item is already
     * granted, so the caller can call again to move on, and false when a dialog was shown or
     * nothing is left. Example on API 29: the sixth call finds requestIndex 5, which is not below
     * length 5, and gets false. Below API 17 the index never advances and the result is always
     * false.
     */
    public static boolean requestNextPermission(final Activity activity) {
        if (requestCodes == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                requestCodes = new int[] { requestFineLocation, requestPhoneState, requestOverlay, requestBackgroundLocation, requestBatteryOptimization };
            else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestCodes = new int[] { requestFineLocation, requestPhoneState, requestOverlay, requestBatteryOptimization };
            else
                requestCodes = new int[] { requestFineLocation, requestPhoneState, requestOverlay  };
        }
        if (requestCodes != null &&
                requestIndex < requestCodes.length) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The index advances before the request, so an item whose dialog is showing is not
                // asked again on the next call.
                int requestCode = requestCodes[requestIndex++];
                return requestPermission(activity, requestCode);
            }
        }
        return false;
    }

    /*
     * Request permission and show instructions if needed.
     * If you add some permissions, add them also in isPermissionGranted() and hasAllPermissions()
     * return true if permission is granted.
     */
    public static boolean requestPermission(final Activity activity, final int requestCode) {
        // Only the check matching requestCode can set this flag. An unknown code leaves it false,
        // and the method then returns true.
        boolean requirePermission = false;
        if (requestCode == requestFineLocation) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requirePermission = true;
        }
        if (requestCode == requestBackgroundLocation) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                requirePermission = true;
        }
        if (requestCode == requestPhoneState) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                requirePermission = true;
        }
        if (requestCode == requestOverlay) {
            if (!PermissionUtils.canDrawOverlays(activity))
                requirePermission = true;
        }
        if (requestCode == requestBatteryOptimization) {
            // Below API 23 the battery exemption is never required, so this code counts as
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = activity.getPackageName();
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName))
                    requirePermission = true;
            }
        }
        // shouldShowRequestPermissionRationale is true once the user has denied an earlier prompt,
        // and in that case the settings dialog replaces the explanation dialog. Overlay and
        // battery codes never take that path.
        if (requirePermission) {
            boolean rationaleNeeded = false;
            if (requestCode == requestFineLocation &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION))
                rationaleNeeded = true;
            // For background location the rationale is consulted only on API 29 exactly; on other
            // levels it always gets the explanation dialog.
            if (requestCode == requestBackgroundLocation &&
                    Build.VERSION.SDK_INT == Build.VERSION_CODES.Q &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                rationaleNeeded = true;
            if (requestCode == requestPhoneState &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE))
                rationaleNeeded = true;

            if (rationaleNeeded) {
                PermissionUtils.showSettingsDialog(activity, requestCode);
                // First request permission
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                int message = 0, icon = 0;

                int title = R.string.permissionTitle;

                // Message and icon are chosen per code. The location text switches to a variant
                // from API 29, and the background text from API 30.
                if (requestCode == requestFineLocation) {
                    message = R.string.locationMessage;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        message = R.string.locationMessageApi29;
                    icon = R.drawable.gps;
                }
                if (requestCode == requestBackgroundLocation) {
                    message = R.string.backgroundLocationMessage;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        message = R.string.backgroundLocationMessageApi30;
                    icon = R.drawable.gps;
                }
                if (requestCode == requestPhoneState) {
                    message = R.string.phoneStateMessage;
                    icon = R.drawable.info;
                }
                if (requestCode == requestOverlay) {
                    message = R.string.overlayMessage;
                    icon = R.drawable.setwin;
                }
                if (requestCode == requestBatteryOptimization) {
                    message = R.string.batteryOptimizationMessage;
                    icon = R.drawable.setbat;
                }
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setIcon(icon);
                // Back and outside taps cannot close this dialog, so the positive button is its
                // only exit.
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.positiveButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Collects the runtime permissions for this code; codes served by
                                // a settings screen leave the list empty.
                                ArrayList<String> permList = new ArrayList<String>();
                                if (requestCode == requestFineLocation)
                                    permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                if (requestCode == requestBackgroundLocation) {
                                    // Below API 30 background location is requested together with
                                    // fine location in one system prompt: on API 29 the list is
                                    // fine plus background, and on 23 to 28 it is fine only. From
                                    // API 30 the app details screen opens instead, and its result
                                    // returns to onActivityResult with requestCode.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);

                                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                                            permList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                                    } else {
                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + activity.getPackageName()));
                                        activity.startActivityForResult(intent, requestCode);
                                        int hintId = R.string.backgroundLocationHint;
                                        // The same hint is queued twice, short then long, so it
                                        // stays visible for both durations in a row.
                                        Toast.makeText(activity, hintId, Toast.LENGTH_SHORT).show();
                                        Toast.makeText(activity, hintId, Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (requestCode == requestPhoneState)
                                    permList.add(Manifest.permission.READ_PHONE_STATE);
                                if (requestCode == requestOverlay) {
                                    Intent intent = new Intent(
                                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
                                    // The overlay screen reports back to onActivityResult with
                                    // requestOverlay; from API 30 the same double hint follows.
                                    activity.startActivityForResult(intent, requestOverlay);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        int hintId = R.string.overlayHint;
                                        Toast.makeText(activity, hintId, Toast.LENGTH_SHORT).show();
                                        Toast.makeText(activity, hintId, Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (requestCode == requestBatteryOptimization) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        String packageName = activity.getPackageName();
                                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                                        // The exemption is re-checked at click time, so nothing
                                        // launches if it was granted meanwhile. startActivity
                                        // returns no result with this code, and any failure to
                                        // start, such as no activity handling the intent, is
                                        // swallowed.
                                        if (!pm.isIgnoringBatteryOptimizations(packageName))
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                            intent.setData(Uri.parse("package:" + packageName));
                                            activity.startActivity(intent);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }

                                // Only runtime permissions go through requestPermissions; the
                                // outcome reaches the activity's onRequestPermissionsResult with
                                // the same requestCode.
                                if (permList.size() > 0) {
                                    ActivityCompat.requestPermissions(activity,
                                            permList.toArray(new String[0]),
                                            requestCode);
                                }
                            }
                        });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        PermissionUtils.dialogShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        PermissionUtils.dialogShowing = false;
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                PermissionUtils.dialogShowing = true;
            }

            // Both dialog paths return false; any grant arrives later through the activity
            // callbacks.
            return false; // Permission not granted
        }
        return true;
    }

    /**
     * Return true if action overlays is allowed
     */
    public static boolean canDrawOverlays(final Context context) {
        // From API 23 the platform answer is used directly, and before API 19 overlays count as
        // allowed without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return true;
        // On API 19 to 22 a custom ROM that RomUtils reports as lacking the grant counts as
        // denied. When context is an Activity the settings dialog is also shown, so this check has
        // a visible side effect.
        if (RomUtils.isCustomRom() && !RomUtils.hasOverlayPermission(context)) {
            if (context instanceof Activity)
                showSettingsDialog((Activity) context, PermissionUtils.requestOverlay);

            return false;
        }
        try {
            AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Calls AppOpsManager.checkOp through reflection with op code 24, the calling uid and
            // the package name. Its return value is not read: reaching the next line counts as
            // allowed.
            Method checkOpMethod = AppOpsManager.class.getMethod("checkOp", new Class[] {int.class, int.class, String.class});
            checkOpMethod.invoke(appOpsMgr, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());

            return true;
        } catch (Exception ex) {
            // A failure whose stack trace mentions SYSTEM_ALERT_WINDOW counts as denied and shows
            // the settings dialog for an Activity. Any other failure is logged and falls through
            // to true.
            String stack = Log.getStackTraceString(ex);
            if (stack != null &&
                    stack.contains("SYSTEM_ALERT_WINDOW")) {
                if (context instanceof Activity)
                    showSettingsDialog((Activity)context, PermissionUtils.requestOverlay);

                return false;
            }
            AppLog.logException(ex);
        }

        return true;
    }

    /**
     * Location and phone state share one settings message and icon. An unknown code leaves message
     * and icon at 0, and the guards below then skip them. This dialog is cancelable and does not
     * set dialogShowing.
     */
    public static void showSettingsDialog(final Activity activity, final int requestCode) {
        int title = R.string.permissionTitle,
                message = 0,
                icon = 0;

        if (requestCode == requestFineLocation ||
                requestCode == requestBackgroundLocation ||
                requestCode == requestPhoneState) {
            message = R.string.permissionSettingsMessage;
            icon = R.drawable.gps;
        } else
        if (requestCode == requestOverlay) {
            message = R.string.overlayMessage;
            icon = R.drawable.setwin;
        } else
        if (requestCode == requestBatteryOptimization) {
            message = R.string.batteryOptimizationMessage;
            icon = R.drawable.setbat;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title > 0) builder.setTitle(title);
        if (message > 0) builder.setMessage(message);
        if (icon > 0) builder.setIcon(icon);

        builder.setPositiveButton(R.string.positiveButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                dialog.dismiss();

                if (requestCode == requestFineLocation ||
                        requestCode == requestBackgroundLocation ||
                        requestCode == requestPhoneState) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName()));
                    // The app details screen reports back to onActivityResult with requestCode.
                    activity.startActivityForResult(intent, requestCode);
                } else
                if (requestCode == requestOverlay) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getApplicationContext().getPackageName()));
                    activity.startActivityForResult(intent, requestOverlay);
                } else
                if (requestCode == requestBatteryOptimization) {
                    // Mirrors the battery branch of requestPermission: it re-checks, starts
                    // without a result and ignores failures.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String packageName = activity.getPackageName();
                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                            try {
                                android.content.Intent intent = new android.content.Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(android.net.Uri.parse("package:" + packageName));
                                activity.startActivity(intent);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.helpButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog,int which)
            {
                dialog.dismiss();

                // The negative button opens a help web page in whatever app handles ACTION_VIEW
                // for it.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://help.example/android.htm"));
                activity.startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks the same five items requestNextPermission walks through and returns false at the
     * first missing one. Background location is required only from API 29 and the battery
     * exemption only from API 23. The overlay check may show a dialog when context is an Activity
     * on API 19 to 22.
     */
    public static boolean hasAllPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
            return false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED)
            return false;
        if (!PermissionUtils.canDrawOverlays(context))
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(!pm.isIgnoringBatteryOptimizations(packageName))
                return false;
        }

        return true;
    }

    /**
     * Maps a request code to its current grant. On API 29 and later requestFineLocation also needs
     * background location: fine granted with background denied gives false. The battery code
     * counts as granted below API 23, and codes not matched here, requestBackgroundLocation
     * included, return false.
     */
    public static boolean isPermissionGranted(Context context, int requestCode) {
        boolean granted = false;

        if (requestCode == requestFineLocation) {
            granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                granted = granted && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == requestPhoneState)
            granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED;
        if (requestCode == requestOverlay)
            granted = PermissionUtils.canDrawOverlays(context);
        if (requestCode == requestBatteryOptimization) {
            granted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String packageName = context.getPackageName();
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                granted = pm.isIgnoringBatteryOptimizations(packageName);
            }
        }

        return granted;
    }
}
