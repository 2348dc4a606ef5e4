package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * DeviceProfileWriter: carries one install of the baseline profile into the device's profile file,
 * in the profile version this release's ART reads (null when the release is not supported).
 */
public final class DeviceProfileWriter {
    public final AssetManager assets;
    public final Executor executor;
    public final ProfileResultCallback callback;
    public final String apkName;
    public final File currentProfile;
    public final byte[] desiredVersion;
    public boolean deviceSupportsAot;
    public DexProfileData[] profile;
    public byte[] transcodedProfile;

    public DeviceProfileWriter(AssetManager assets, Executor executor, ProfileResultCallback callback, String apkName,
            File currentProfile) {
        this.assets = assets;
        this.executor = executor;
        this.callback = callback;
        this.apkName = apkName;
        this.currentProfile = currentProfile;
        this.desiredVersion = desiredVersion(Build.VERSION.SDK_INT);
    }

    private static byte[] desiredVersion(int sdk) {
        if (sdk >= 31 && sdk <= 35) {
            return SyncUtils.VERSION_015;
        }
        switch (sdk) {
            case 24:
            case 25:
                return SyncUtils.VERSION_001;
            case 26:
                return SyncUtils.VERSION_005;
            case 27:
                return SyncUtils.VERSION_009;
            case 28:
            case 29:
            case 30:
                return SyncUtils.VERSION_010;
            default:
                return null;
        }
    }

    /** Reports the result to the callback on the executor. */
    public void result(int code, Object data) {
        executor.execute(() -> callback.onResult(code, data));
    }

    /** Opens an uncompressed asset; a compressed one is reported as a diagnostic and gives null. */
    public FileInputStream openStreamFromAssets(AssetManager assetManager, String location) throws IOException {
        try {
            return assetManager.openFd(location).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                callback.logDiagnostic();
                return null;
            }
            throw e;
        }
    }
}
