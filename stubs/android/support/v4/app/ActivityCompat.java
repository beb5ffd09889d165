package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

/**
 * Stand-in for the support library's ActivityCompat: runtime permission requests, done by the
 * framework (before Android 6 permissions are granted at install, so there is nothing to ask).
 */
public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before Android 6 this stub sends no result, while the library calls
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.shouldShowRequestPermissionRationale(permission);
    }
}
