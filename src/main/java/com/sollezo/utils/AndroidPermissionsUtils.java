/*
 * Checks runtime permissions and, when one is missing, starts the platform request, sometimes
 * after a notice dialog. Each public check calls requestPermissionIfNeeded with a permission, a
 * request code from Constants and a localized notice. That method returns at once; the user's
 * answer arrives later through the activity's permission result callback, keyed by the request
 * code. The context must be a BaseActivity whenever a request is made, because it is cast for
 * ActivityCompat.
 */
package com.sollezo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sollezo.LocalizationManager;
import com.sollezo.main.BaseActivity;

public class AndroidPermissionsUtils {

    /**
     * Request codes passed to requestPermissions so the activity can tell which request a result
     * belongs to; every value is distinct.
     */
    public interface Constants {
        int REQUEST_CODE_ASK_WRITE_STORAGE_PERMISSIONS = 654;
        int REQUEST_CODE_ASK_WRITE_CALENDAR_PERMISSIONS = 456;
        int REQUEST_CODE_ASK_READ_CALENDAR_PERMISSIONS = 789;
        int REQUEST_CODE_EDIT_PROFILE_ASK_CAMERA_PERMISSIONS = 1234;
        int REQUEST_CODE_ASK_WRITE_STORAGE_AFTER_CAMERA_PERMISSIONS = 321;
        int REQUEST_CODE_SCANNER_ASK_CAMERA_PERMISSIONS = 987;
        int REQUEST_CODE_ASK_WRITE_CONTACTS_PERMISSIONS = 123;
    }


    /**
     * Shows the contacts notice first when no rationale is expected, because force_ask is true.
     */
    public static boolean isWriteContactsPermissionGranted (Context context) {
       return requestPermissionIfNeeded(context, Manifest.permission.WRITE_CONTACTS,
               Constants.REQUEST_CODE_ASK_WRITE_CONTACTS_PERMISSIONS,
               LocalizationManager.getString("app_permission_contacts_message"),
               true);
    }

    /**
     * This is a generic function to check and request permission.
     */
    public static boolean requestPermissionIfNeeded(Context context,
                                                     @NonNull String permission,
                                                     int request_code,
                                                     String notice,
                                                     boolean force_ask) {
        // Before API 23 permissions are granted at install, so nothing is checked or requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        boolean permissionGranted = true;
        if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            // This cast throws ClassCastException if a permission is missing and the context is
            // not a BaseActivity.
            BaseActivity baseActivity = (BaseActivity) context;
            // The platform returns true after an earlier plain denial and false both before the
            // first request and after the user chose not to be asked again. With force_ask true
            // that gives: first check shows the notice, a check after one denial requests
            // directly, a check after a permanent denial shows the notice again, where the
            // settings button is the remaining route.
            boolean hasUserDisabled_IfTrueHasUncheckTheStoreThisPreferenceCheckbox_IfFalseHasDenyThePermission = ActivityCompat.shouldShowRequestPermissionRationale(baseActivity,
                    permission);
            // Without force_ask the permission is requested directly; otherwise the notice dialog is shown first when no rationale is expected
            if (!force_ask){
                requestPermission(context, permission, request_code);
            }
            else {
                if (hasUserDisabled_IfTrueHasUncheckTheStoreThisPreferenceCheckbox_IfFalseHasDenyThePermission){
                    requestPermission(context, permission, request_code);
                }else {
                    showPermissionRationaleDialog(context, notice, (dialog, which) -> {
                        requestPermissionAfterDialog(context, permission, request_code, dialog,  which);
                    });
                }
            }
            // False means only that a request or dialog was started, not that it was refused; the
            // caller must wait for the result callback.
            permissionGranted = false;
        }
        return permissionGranted;
    }

    /**
     * The dialog and which arguments are unused; they only match the click listener shape.
     */
    public static void requestPermissionAfterDialog(Context context, @NonNull String permission, int request_code, DialogInterface dialog, int which) {
        requestPermission(context, permission, request_code);
    }

    /**
     * Opens the system settings screen, where a permanently denied permission can still be
     * granted.
     */
    public static void openAppSettings(Context context, DialogInterface dialog, int which) {
        MainUtils.openSystemSettings((Activity) context);
    }

    public static void requestPermission(Context context, @NonNull String permission, int request_code) {
        BaseActivity activity = (BaseActivity) context;
        ActivityCompat.requestPermissions(activity, new String[]{permission},
                request_code);
    }

    /*
    * Shows the notice with options to open the app settings, request the permission or cancel.
    * */
    public static void showPermissionRationaleDialog(Context context, String notice,
                                                      DialogInterface.OnClickListener yesButtonListener) {
        // Html.fromHtml renders markup in the notice; setCancelable(false) means back or outside
        // taps don't dismiss it, so one of the three buttons must be chosen, and cancel simply
        // closes it.
        new AlertDialog.Builder(StylesAndThemesUtils.getAlertDialogTheme(context))
                .setMessage(Html.fromHtml(notice))
                .setCancelable(false)
                .setNeutralButton(LocalizationManager
                        .getString("open")
                        .concat(" ")
                        .concat(LocalizationManager.getString(
                                "settings")),
                        (dialog, which) -> openAppSettings(context, dialog, which))
                .setPositiveButton(LocalizationManager
                                .getString("ok"),
                        yesButtonListener)
                .setNegativeButton(LocalizationManager
                                .getString("cancel"),
                        null)
                .create()
                .show();
    }

    /**
     * force_ask is false here, so the camera request is made directly and the notice is never
     * shown.
     */
    public static boolean isEditProfileCameraPermissionGranted (Context context) {
      return requestPermissionIfNeeded(context, Manifest.permission.CAMERA,
              Constants.REQUEST_CODE_EDIT_PROFILE_ASK_CAMERA_PERMISSIONS,
              LocalizationManager.getString("app_permission_camera_message"),
              false);
    }

    /**
     * Same camera permission as profile editing but with its own request code and force_ask true,
     * so the scanner can show the notice first.
     */
    public static boolean isScannerCameraPermissionGranted (Context context) {
        return requestPermissionIfNeeded(context, Manifest.permission.CAMERA,
                Constants.REQUEST_CODE_SCANNER_ASK_CAMERA_PERMISSIONS,
                LocalizationManager.getString("app_permission_camera_message"),
                true);
    }

    public static boolean isWriteCalendarPermissionGranted(Context context) {
        return requestPermissionIfNeeded(context, Manifest.permission.WRITE_CALENDAR,
                Constants.REQUEST_CODE_ASK_WRITE_CALENDAR_PERMISSIONS,
                LocalizationManager.getString("app_permission_calendar_message"),
                true
                );
    }

    /**
     * A null notice is accepted because force_ask is false, so the dialog that would use it is
     * never reached.
     */
    public static boolean isWriteStoragePermissionAfterCameraGranted(Context context) {
        return requestPermissionIfNeeded(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Constants.REQUEST_CODE_ASK_WRITE_STORAGE_AFTER_CAMERA_PERMISSIONS,
                null,
                false);
    }

    /**
     * The app title is substituted into the storage message with String.format before the direct
     * request.
     */
    public static boolean isWriteStoragePermissionGranted(Context context) {
        return requestPermissionIfNeeded(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Constants.REQUEST_CODE_ASK_WRITE_STORAGE_PERMISSIONS,
                String.format(LocalizationManager.getString("app_permission_storage_message"),
                        MainUtils.getAppTitle()),
                false);
    }


}
