/*
 * Writes a status record to the app's files directory after a profile install attempt, judging the
 * status from the sizes of the package's current and reference profile files.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ProfileVerifier: records after each install attempt whether the app runs with a compiled
 * profile (1), has one waiting for compilation (2), or has none (0), for this package version.
 */
public abstract class ProfileVerifier {
    public static void writeProfileVerification(Context context, boolean installedNow) {
        String packageName = context.getPackageName();
        long currentSize = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof").length();
        long referenceSize = new File(new File("/data/misc/profiles/ref", packageName), "primary.prof").length();
        // A non-empty reference profile wins: a reference of 0 and a current of 500 give 2, and
        // both 0 with installedNow false give 0.
        int status = referenceSize > 0 ? 1 : currentSize > 0 || installedNow ? 2 : 0;
        File record = new File(context.getFilesDir(), "profileInstalled");
        // The record holds the status as an int, then the package's update time, the current size
        // and the reference size as longs, and it is overwritten on each call.
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(record))) {
            output.writeInt(status);
            output.writeLong(context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime);
            output.writeLong(currentSize);
            output.writeLong(referenceSize);
        } catch (IOException | PackageManager.NameNotFoundException e) {
            Log.d("ProfileInstaller", "Could not write profile verification", e);
        }
    }
}
