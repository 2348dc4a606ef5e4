// Stand-in for the app's Tauri-generated PermissionHelper.
package app.sydator.android;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {
    private PermissionHelper() {}

    /** True when every permission named is granted to the app. */
    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
