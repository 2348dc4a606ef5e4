/*
 * Gathers static helpers for several separate jobs: installing a baseline profile, color math in
 * XYZ space, loading SSH private keys, checking and updating folder-download resume records,
 * matching reflection types, and small string and bounds utilities. Some of them work as chains.
 * readKeyBytes caps the key input, then loadPrivateKey passes the bytes to addIdentity and unlocks
 * any encrypted identities. writeProfile reads the stamp file that writeProfileStamp writes, so a
 * profile is rewritten only when the package's lastUpdateTime changes or a write is forced. For
 * resume records, requireResumable and resumeFolderDownload accept only phase receiving, and
 * markFolderResumeDelivering moves the record to delivering and clears resumeAvailable, after
 * which requireResumable rejects the task.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jcraft.jsch.Identity;
import com.jcraft.jsch.JSch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppUtils {
    /**
     * Row-major 3x3 matrix taking an XYZ column vector to CAM16 RGB; multiplying it by
     * CAM16RGB_TO_XYZ gives the identity matrix within float rounding.
     */
    public static final float[][] XYZ_TO_CAM16RGB = {{0.401288F, 0.650173F, -0.051461F},
            {-0.250268F, 1.204414F, 0.045854F}, {-0.002079F, 0.048952F, 0.953127F}};
    /**
     * Inverse of XYZ_TO_CAM16RGB; for example, its first column dotted with the other matrix's
     * first row gives 0.7472 + 0.2520 + 0.0008, which is about 1.
     */
    public static final float[][] CAM16RGB_TO_XYZ = {{1.8620678F, -1.0112547F, 0.14918678F},
            {0.38752654F, 0.62144744F, -0.00897398F}, {-0.0158415F, -0.03412294F, 1.0499644F}};
    /**
     * White point scaled so that Y is 100; argbFromLstar multiplies its relative x, y and z by
     * these three values.
     */
    public static final float[] WHITE_POINT_D65 = {95.047F, 100.0F, 108.883F};
    /**
     * Linear sRGB to XYZ; the middle row holds the well-known Rec. 709 luminance weights, so Y of
     * linear white (1, 1, 1) is 1.0.
     */
    public static final float[][] SRGB_TO_XYZ = {{0.41233894F, 0.35762063F, 0.18051042F},
            {0.2126F, 0.7152F, 0.0722F}, {0.01932141F, 0.11916382F, 0.9503448F}};
    public static final TaggedHandler DEFAULT_HANDLER = new TaggedHandler((byte) 25);

    // Copies the response with a body that only keeps the content type and length.
    public static final Response rebuildWithSource(Response resp) {
        ResponseBuilder builder = resp.toBuilder();
        ResponseBody body = resp.body;
        // Only the content type and length are read from the old body, and its content is not read
        // here.
        builder.body = new ReplacementBody(body.contentType(), body.contentLength());
        return builder.build();
    }

    // Hex representation without leading zeros.
    public static final String toHexString(int value) {
        // Zero needs this branch because the leading-zero strip below would advance start to 8 and
        // return an empty string.
        if (value == 0) {
            return "0";
        }
        char[] digits = HexDigits.DIGITS;
        char[] chars = new char[8];
        // Nibbles are taken from the most significant end, and & 0xf drops the sign bits that the
        // arithmetic shift copies in, so a negative value keeps all eight digits; for example, -1
        // gives eight copies of DIGITS[15].
        chars[0] = digits[value >> 28 & 0xf];
        chars[1] = digits[value >> 24 & 0xf];
        chars[2] = digits[value >> 20 & 0xf];
        chars[3] = digits[value >> 16 & 0xf];
        chars[4] = digits[value >> 12 & 0xf];
        chars[5] = digits[value >> 8 & 0xf];
        chars[6] = digits[value >> 4 & 0xf];
        chars[7] = digits[value & 0xf];
        int start = 0;
        // Stops at the first nonzero digit; for 0x1A3 the chars are 000001A3, start ends at 5 and
        // the result has 3 characters.
        while (start < 8 && chars[start] == '0') {
            start++;
        }
        if (start < 0) {
            throw new IndexOutOfBoundsException(Texts.surround(start, "startIndex: ", ", endIndex: 8, size: 8"));
        }
        if (start <= 8) {
            return new String(chars, start, 8 - start);
        }
        Checks.failArgument(Texts.surround(start, "startIndex: ", " > endIndex: 8"));
        return null;
    }

    public static void writeProfile(Context context, Executor executor, ProfileResultCallback callback,
            boolean forceWriteProfile) {
        // Package name, APK name and assets come from the application context, while the stamp
        // location uses context.getFilesDir() directly.
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        ApplicationInfo appInfo = appContext.getApplicationInfo();
        AssetManager assets = appContext.getAssets();
        String apkName = new File(appInfo.sourceDir).getName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Without PackageInfo there is no lastUpdateTime to compare or stamp, so the run stops
            // with code 7 and records an unforced verification.
            callback.onResult(7, e);
            ProfileVerifier.writeProfileVerification(context, false);
            return;
        }
        File filesDir = context.getFilesDir();
        // A forced call skips the stamp comparison, so it always goes on to transcode and write.
        if (!forceWriteProfile) {
            File stampFile = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
            boolean alreadyWritten = false;
            if (stampFile.exists()) {
                try (DataInputStream input = new DataInputStream(new FileInputStream(stampFile))) {
                    // The stamp holds one long written by writeProfileStamp, and any read failure
                    // counts as not written, so a damaged stamp leads to a rewrite rather than a
                    // skip.
                    alreadyWritten = input.readLong() == packageInfo.lastUpdateTime;
                } catch (IOException e) {
                    alreadyWritten = false;
                }
                if (alreadyWritten) {
                    // Code 2 is reported only when the stored time equals the current
                    // lastUpdateTime, so an app update makes the stamp stale.
                    callback.onResult(2, null);
                }
            }
            if (alreadyWritten) {
                Log.d("ProfileInstaller", "Skipping profile installation for " + context.getPackageName());
                ProfileVerifier.writeProfileVerification(context, false);
                return;
            }
        }
        Log.d("ProfileInstaller", "Installing profile for " + context.getPackageName());
        byte[] magic = CoreUtils.MAGIC_PROF;
        // The current-profile path is built from the fixed directory, the package name and
        // primary.prof, and it is handed to the writer as its currentProfile target.
        File profileFile = new File(new File("/data/misc/profiles/cur/0", packageName), "primary.prof");
        DeviceProfileWriter writer = new DeviceProfileWriter(assets, executor, callback, apkName, profileFile);
        byte[] desiredVersion = writer.desiredVersion;
        // The writer's constructor sets desiredVersion, and a null value ends the run with code 3,
        // passing SDK_INT as the extra data.
        if (desiredVersion == null) {
            writer.result(3, Build.VERSION.SDK_INT);
            ProfileVerifier.writeProfileVerification(context, false);
            return;
        }
        boolean writable;
        // An existing file must be writable, and a missing one must be creatable; either failure
        // ends with code 4 before any asset is read.
        if (profileFile.exists()) {
            writable = profileFile.canWrite();
        } else {
            try {
                writable = profileFile.createNewFile();
            } catch (IOException e) {
                writable = false;
            }
        }
        if (!writable) {
            writer.result(4, null);
            ProfileVerifier.writeProfileVerification(context, false);
            return;
        }
        // This flag must be set before transcoding and writing, because both steps call
        // Checks.failState when it is false.
        writer.deviceSupportsAot = true;

        // Read the baseline profile from the APK assets.
        FileInputStream profileStream;
        try {
            profileStream = writer.openStreamFromAssets(assets, "dexopt/baseline.prof");
        } catch (FileNotFoundException e) {
            callback.onResult(6, e);
            profileStream = null;
        } catch (IOException e) {
            callback.onResult(7, e);
            profileStream = null;
        }
        if (profileStream != null) {
            DexProfileData[] profile;
            try {
                // The stream must start with the 4 MAGIC_PROF bytes; the next 4 bytes are the
                // profile version that is passed to readProfile.
                if (!Arrays.equals(magic, StreamReader.readBytes(profileStream, 4))) {
                    throw new IllegalStateException("Invalid magic");
                }
                profile = CoreUtils.readProfile(profileStream, StreamReader.readBytes(profileStream, 4),
                        writer.apkName);
            } catch (IOException e) {
                callback.onResult(7, e);
                profile = null;
            } catch (IllegalStateException e) {
                callback.onResult(8, e);
                profile = null;
            } finally {
                // The asset stream is closed whether parsing succeeded or not, and a close failure
                // is reported as code 7 as well.
                try {
                    profileStream.close();
                } catch (IOException e) {
                    callback.onResult(7, e);
                }
            }
            // After any failure profile is null here, and the metadata, transcode and write steps
            // below then skip their work.
            writer.profile = profile;
        }

        // Merge the profile metadata on newer platforms.
        DexProfileData[] profile = writer.profile;
        // Metadata from baseline.profm is merged only on SDK 31 and later, and only when a profile
        // was read.
        if (profile != null && Build.VERSION.SDK_INT >= 31) {
            // try-with-resources skips close for a null resource, so a null metaStream leaves the
            // profile unchanged.
            try (FileInputStream metaStream = writer.openStreamFromAssets(assets, "dexopt/baseline.profm")) {
                if (metaStream != null) {
                    if (!Arrays.equals(CoreUtils.MAGIC_PROFM, StreamReader.readBytes(metaStream, 4))) {
                        throw new IllegalStateException("Invalid magic");
                    }
                    writer.profile = CoreUtils.readMeta(metaStream, StreamReader.readBytes(metaStream, 4),
                            desiredVersion, profile);
                }
            } catch (FileNotFoundException e) {
                // A missing metadata asset reports code 9 but keeps the profile already read; only
                // a bad magic or malformed data (IllegalStateException) clears it.
                callback.onResult(9, e);
            } catch (IOException e) {
                callback.onResult(7, e);
            } catch (IllegalStateException e) {
                writer.profile = null;
                callback.onResult(8, e);
            }
        }

        // Transcode the profile into the device's format.
        ProfileResultCallback writerCallback = writer.callback;
        DexProfileData[] data = writer.profile;
        byte[] version = writer.desiredVersion;
        // Both a profile and a target version are needed; if either is missing, transcodedProfile
        // stays null and the write step reports nothing further.
        if (data != null && version != null) {
            if (!writer.deviceSupportsAot) {
                Checks.failState("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                return;
            }
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                // The output layout is MAGIC_PROF, then the desired version bytes, then the body
                // that CoreUtils transcodes for that version.
                out.write(magic);
                out.write(version);
                // A false result means the body could not be produced for this version; it is
                // reported as code 5 and nothing is stored for writing.
                if (!CoreUtils.transcodeAndWriteBody(out, version, data)) {
                    writerCallback.onResult(5, null);
                    writer.profile = null;
                } else {
                    writer.transcodedProfile = out.toByteArray();
                }
            } catch (IOException e) {
                writerCallback.onResult(7, e);
            } catch (IllegalStateException e) {
                writerCallback.onResult(8, e);
            }
            // The parsed profile is dropped whatever the outcome; only transcodedProfile carries
            // data to the write step.
            writer.profile = null;
        }

        // Write the transcoded profile under a file lock.
        byte[] transcoded = writer.transcodedProfile;
        boolean success;
        if (transcoded == null) {
            success = false;
        } else {
            if (!writer.deviceSupportsAot) {
                Checks.failState("This device doesn't support aot. Did you call deviceSupportsAotProfile()?");
                return;
            }
            // Resources close in reverse order, so the lock is released before the channel and the
            // stream. FileOutputStream truncates the existing profile before the lock is tried.
            try (InputStream input = new ByteArrayInputStream(transcoded);
                    FileOutputStream output = new FileOutputStream(writer.currentProfile);
                    FileChannel channel = output.getChannel();
                    FileLock lock = channel.tryLock()) {
                // tryLock returns null when another process holds the lock; this becomes an
                // IOException and is reported as code 7.
                if (lock == null || !lock.isValid()) {
                    throw new IOException("Unable to acquire a lock on the underlying file channel.");
                }
                // Copies the in-memory bytes in 512-byte chunks until read returns -1 at the end
                // of the array.
                byte[] buffer = new byte[512];
                while (true) {
                    int read = input.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                writer.result(1, null);
                success = true;
            } catch (FileNotFoundException e) {
                writer.result(6, e);
                success = false;
            } catch (IOException e) {
                writer.result(7, e);
                success = false;
            } finally {
                // Both buffers are cleared on every path, so a later call on this writer starts
                // with no data left over.
                writer.transcodedProfile = null;
                writer.profile = null;
            }
        }
        if (success) {
            // The stamp is written only after a successful write, so a failed run is retried on
            // the next call.
            writeProfileStamp(packageInfo, filesDir);
        }
        // The verification is recorded as true only when the write succeeded and was forced; a
        // successful unforced write still records false.
        ProfileVerifier.writeProfileVerification(context, success && forceWriteProfile);
    }

    public static float middleGrayY() {
        // 0.5689655172413793 equals (50 + 16) / 116, the fy that argbFromLstar computes for lstar
        // 50. Cubing it gives about 0.18419, so this returns about 18.42.
        return (float) Math.pow(0.5689655172413793, 3.0) * 100.0F;
    }

    public static void loadPrivateKey(JSch jsch, String name, byte[] key, String passphrase) throws TransferException {
        int length = passphrase.length();
        byte[] passphraseBytes = null;
        // An empty passphrase is treated as no passphrase, so an encrypted key with "" fails with
        // KEY_PASSWORD_REQUIRED rather than KEY_PASSWORD.
        if (length <= 0) {
            passphrase = null;
        }
        if (passphrase != null) {
            passphraseBytes = passphrase.getBytes(Charsets.UTF_8);
        }
        try {
            // addIdentity validates the key and parses it without a passphrase; encrypted
            // identities are unlocked in the loops below.
            addIdentity(jsch, name, key);
            // Every identity in the repository is scanned, not only the one just added, so any
            // identity that is still encrypted needs the passphrase too.
            Iterable<?> identities = jsch.getIdentityRepository().getIdentities();
            List<Identity> encrypted = new ArrayList<>();
            for (Object item : identities) {
                Identity identity = (Identity) item;
                if (identity.isEncrypted()) {
                    encrypted.add(identity);
                }
            }
            for (Identity identity : encrypted) {
                // The check is inside the loop, so a passphrase given for unencrypted keys is
                // ignored and only an encrypted key without one fails.
                if (passphraseBytes == null) {
                    throw new TransferException("KEY_PASSWORD_REQUIRED",
                            "\u6b64\u79c1\u94a5\u5df2\u52a0\u5bc6\uff0c\u8bf7\u586b\u5199\u79c1\u94a5\u53e3\u4ee4\uff1b\u672a\u52a0\u5bc6\u79c1\u94a5\u65e0\u9700\u53e3\u4ee4\u3002");
                }
                boolean unlocked;
                try {
                    // Unlocking counts only if setPassphrase returns true and the identity no
                    // longer reports itself encrypted; any exception from a wrong passphrase also
                    // counts as failure.
                    unlocked = identity.setPassphrase(passphraseBytes) && !identity.isEncrypted();
                } catch (Exception e) {
                    unlocked = false;
                }
                if (!unlocked) {
                    throw new TransferException("KEY_PASSWORD",
                            "\u79c1\u94a5\u53e3\u4ee4\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002");
                }
            }
        } finally {
            // Wipe the passphrase copy from memory.
            if (passphraseBytes != null) {
                Arrays.fill(passphraseBytes, 0, passphraseBytes.length, (byte) 0);
            }
        }
    }

    public static final void attachHandleIfNeeded(Model model, DispatchHolder registry, AppLifecycle lifecycle) {
        StateModelImpl impl = model.impl;
        AutoCloseable closeable;
        synchronized (impl.lock) {
            // The lock guards only this lookup in the closeables map; attaching and observing
            // below run outside it.
            closeable = (AutoCloseable) impl.closeables.get("androidx.lifecycle.savedstate.vm.tag");
        }
        HandleController controller = (HandleController) closeable;
        // Only a controller that is present and not yet attached is processed, so repeated calls
        // for the same model do nothing after the first attach.
        if (controller != null && !controller.attached) {
            controller.attachToLifecycle(registry, lifecycle);
            LifecycleState state = lifecycle.currentState;
            // A state other than INITIALIZED that is ordered below STARTED defers enableRecreation
            // to an observer. INITIALIZED, and any state at or after STARTED, enables recreation
            // at once.
            if (state != LifecycleState.INITIALIZED && state.compareTo(LifecycleState.STARTED) < 0) {
                lifecycle.addObserver(new TaggedObserver(lifecycle, registry, (byte) 1));
                return;
            }
            registry.enableRecreation();
        }
    }

    public static final void markFolderResumeDelivering(JSONObject task, EventChannel store) throws JSONException {
        JSONObject resume = task.optJSONObject("folderResume");
        if (resume == null) {
            ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u4e0d\u53ef\u7528\u3002");
            return;
        }
        // The record must have exactly the keys phase, checkpoint and destination, with phase
        // receiving and both nested values as JSON objects; an extra key such as a stale field is
        // rejected.
        if (!(JsonHelpers.keySet(resume).equals(TransferUtils.setOf(new String[]{"phase", "checkpoint", "destination"}))
                && CoreUtils.areEqual(resume.optString("phase"), "receiving")
                && resume.optJSONObject("checkpoint") != null && resume.optJSONObject("destination") != null)) {
            ErrorReporter.raise("RESUME_STATE",
                    "\u6587\u4ef6\u5939\u4efb\u52a1\u53ef\u80fd\u5df2\u4ea4\u4ed8\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
            return;
        }
        // The toString round trip makes an independent deep copy, so the object being saved is not
        // shared with the caller's task.
        JSONObject updated = new JSONObject(task.toString()).put("status", "unknown").put("resumeAvailable", false);
        updated.getJSONObject("folderResume").put("phase", "delivering");
        // The caller's task is changed the same way before the save, so if save throws, the
        // in-memory task already shows delivering while storage may not.
        task.put("status", "unknown").put("resumeAvailable", false);
        resume.put("phase", "delivering");
        try {
            // Once saved, resumeAvailable is false and phase is delivering, so requireResumable
            // and resumeFolderDownload will reject this task.
            store.save(updated);
        } catch (Exception e) {
            ErrorReporter.raise("RESUME_STORE_UNKNOWN",
                    "\u4ea4\u4ed8\u72b6\u6001\u672a\u80fd\u786e\u8ba4\u4fdd\u5b58\uff0c\u8bf7\u5148\u6838\u5b9e\uff1b\u672a\u521b\u5efa\u7cfb\u7edf\u6682\u5b58\u3002");
        }
    }

    public static String sessionKey(JSONObject session) throws JSONException {
        JSONObject host = session.getJSONObject("host");
        // Eight values are serialized in a fixed order into a JSON array string, for example
        // ["s1","i1","h1","host-a",22,"user","",""]; the port stays a number, and missing auth or
        // verifiedKey become "" through optString.
        return new JSONArray(ListUtil.listOf(session.getString("sessionId"), session.getString("instanceId"),
                host.getString("id"), host.getString("hostname"), Integer.valueOf(host.getInt("port")),
                host.getString("username"), host.optString("auth"), session.optString("verifiedKey"))).toString();
    }

    public static final void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing offset and byteCount is negative when either one is negative. Comparing size -
        // offset with byteCount avoids overflow in offset + byteCount; for example, size 10,
        // offset 4 and count 6 pass, but count 7 throws.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + byteCount);
        }
    }

    public static String unsupportedTypeMessage(AnnotationMap type) {
        String name = type.rawClass.getName();
        String typeLabel;
        String module;
        if (name.startsWith("java.time.")) {
            // The prefix java.time. is 10 characters, so a further dot means a subpackage:
            // java.time.Instant gets a message, while java.time.chrono.ChronoLocalDate returns
            // null.
            if (name.indexOf('.', 10) >= 0) {
                return null;
            }
            typeLabel = "Java 8 date/time";
            module = "com.fasterxml.jackson.datatype:jackson-datatype-jsr310";
        } else {
            // Joda classes match at any package depth, unlike the java.time rule above.
            if (!name.startsWith("org.joda.time.")) {
                return null;
            }
            typeLabel = "Joda date/time";
            module = "com.fasterxml.jackson.datatype:jackson-datatype-joda";
        }
        // Builds a message of the form: <label> type <description> not supported by default: add
        // Module "<module>" to enable handling.
        return Texts.concat(typeLabel, " type ", EmptyIterators.describeType(type),
                " not supported by default: add Module \"", module).append("\" to enable handling").toString();
    }

    // Maps a Java class name to the matching Kotlin class name.
    public static String kotlinClassName(String name) {
        // A primitive name and its boxed class map to the same Kotlin name, as do int and
        // java.lang.Integer. Nested classes use the binary name with $, as in java.util.Map$Entry.
        switch (name) {
            case "kotlin.jvm.internal.DoubleCompanionObject":
                return "kotlin.Double.Companion";
            case "java.lang.Integer":
            case "int":
                return "kotlin.Int";
            case "java.lang.Cloneable":
                return "kotlin.Cloneable";
            case "java.lang.annotation.Annotation":
                return "kotlin.Annotation";
            case "java.lang.Comparable":
                return "kotlin.Comparable";
            case "java.util.Map":
                return "kotlin.collections.Map";
            case "java.util.Set":
                return "kotlin.collections.Set";
            case "double":
            case "java.lang.Double":
                return "kotlin.Double";
            case "kotlin.jvm.internal.ByteCompanionObject":
                return "kotlin.Byte.Companion";
            case "java.lang.CharSequence":
                return "kotlin.CharSequence";
            case "java.util.Collection":
                return "kotlin.collections.Collection";
            case "java.lang.Float":
            case "float":
                return "kotlin.Float";
            case "java.lang.Short":
            case "short":
                return "kotlin.Short";
            case "kotlin.jvm.internal.CharCompanionObject":
                return "kotlin.Char.Companion";
            case "kotlin.jvm.internal.LongCompanionObject":
                return "kotlin.Long.Companion";
            case "java.util.Map$Entry":
                return "kotlin.collections.Map.Entry";
            case "byte":
            case "java.lang.Byte":
                return "kotlin.Byte";
            case "char":
            case "java.lang.Character":
                return "kotlin.Char";
            case "long":
            case "java.lang.Long":
                return "kotlin.Long";
            case "boolean":
            case "java.lang.Boolean":
                return "kotlin.Boolean";
            case "java.util.List":
                return "kotlin.collections.List";
            case "kotlin.jvm.internal.ShortCompanionObject":
                return "kotlin.Short.Companion";
            case "kotlin.jvm.internal.EnumCompanionObject":
                return "kotlin.Enum.Companion";
            case "java.lang.Enum":
                return "kotlin.Enum";
            case "kotlin.jvm.internal.FloatCompanionObject":
                return "kotlin.Float.Companion";
            case "java.util.Iterator":
                return "kotlin.collections.Iterator";
            case "java.util.ListIterator":
                return "kotlin.collections.ListIterator";
            case "kotlin.jvm.internal.StringCompanionObject":
                return "kotlin.String.Companion";
            case "java.lang.Number":
                return "kotlin.Number";
            case "java.lang.Object":
                return "kotlin.Any";
            case "java.lang.String":
                return "kotlin.String";
            case "java.lang.Iterable":
                return "kotlin.collections.Iterable";
            case "kotlin.jvm.internal.BooleanCompanionObject":
                return "kotlin.Boolean.Companion";
            case "java.lang.Throwable":
                return "kotlin.Throwable";
            case "kotlin.jvm.internal.IntCompanionObject":
                return "kotlin.Int.Companion";
            case "kotlin.jvm.functions.Function10":
                return "kotlin.Function10";
            case "kotlin.jvm.functions.Function11":
                return "kotlin.Function11";
            case "kotlin.jvm.functions.Function12":
                return "kotlin.Function12";
            case "kotlin.jvm.functions.Function13":
                return "kotlin.Function13";
            case "kotlin.jvm.functions.Function14":
                return "kotlin.Function14";
            case "kotlin.jvm.functions.Function15":
                return "kotlin.Function15";
            case "kotlin.jvm.functions.Function16":
                return "kotlin.Function16";
            case "kotlin.jvm.functions.Function17":
                return "kotlin.Function17";
            case "kotlin.jvm.functions.Function18":
                return "kotlin.Function18";
            case "kotlin.jvm.functions.Function19":
                return "kotlin.Function19";
            case "kotlin.jvm.functions.Function20":
                return "kotlin.Function20";
            case "kotlin.jvm.functions.Function21":
                return "kotlin.Function21";
            case "kotlin.jvm.functions.Function22":
                return "kotlin.Function22";
            case "kotlin.jvm.functions.Function0":
                return "kotlin.Function0";
            case "kotlin.jvm.functions.Function1":
                return "kotlin.Function1";
            case "kotlin.jvm.functions.Function2":
                return "kotlin.Function2";
            case "kotlin.jvm.functions.Function3":
                return "kotlin.Function3";
            case "kotlin.jvm.functions.Function4":
                return "kotlin.Function4";
            case "kotlin.jvm.functions.Function5":
                return "kotlin.Function5";
            case "kotlin.jvm.functions.Function6":
                return "kotlin.Function6";
            case "kotlin.jvm.functions.Function7":
                return "kotlin.Function7";
            case "kotlin.jvm.functions.Function8":
                return "kotlin.Function8";
            case "kotlin.jvm.functions.Function9":
                return "kotlin.Function9";
            // An unmapped name, including arrays and Function types above 22, returns null rather
            // than the input.
            default:
                return null;
        }
    }

    public static StateHandle createHandle(Bundle savedState, Bundle defaultState) {
        // The saved state wins over the defaults; the defaults are used only when nothing was
        // saved.
        if (savedState == null) {
            savedState = defaultState;
        }
        // With neither bundle present, the handle starts with EmptyMap.INSTANCE, which holds no
        // values.
        if (savedState == null) {
            StateHandle handle = new StateHandle();
            new LinkedHashMap<>();
            handle.values = new StateValues(EmptyMap.INSTANCE);
            return handle;
        }
        ClassLoader classLoader = StateHandle.class.getClassLoader();
        // The class loader is set before any value is read, so that parcelable values of app
        // classes can be unmarshalled by Bundle.get.
        savedState.setClassLoader(classLoader);
        MutableMapBuilder map = new MutableMapBuilder(savedState.size());
        for (String key : savedState.keySet()) {
            map.put(key, savedState.get(key));
        }
        map.checkIsMutable();
        // The copied map is marked read-only once all entries are in; an empty result is swapped
        // for the shared EMPTY instance.
        map.readOnly = true;
        if (map.size <= 0) {
            map = MutableMapBuilder.EMPTY;
        }
        StateHandle handle = new StateHandle();
        new LinkedHashMap<>();
        handle.values = new StateValues(map);
        return handle;
    }

    public static final JSONObject treeDocumentJson(String authority, String documentId) {
        boolean valid = false;
        check:
        {
            int authorityLength = authority.length();
            // The authority must have 1 to 255 characters and the document id 1 to 8192; any
            // control character, or a slash or backslash in the authority, breaks out of the check
            // with valid still false.
            if (1 <= authorityLength && authorityLength < 256) {
                int documentIdLength = documentId.length();
                if (1 <= documentIdLength && documentIdLength < 8193) {
                    for (int index = 0; index < authority.length(); index++) {
                        char ch = authority.charAt(index);
                        if (Character.isISOControl(ch) || ch == '/' || ch == '\\') {
                            break check;
                        }
                    }
                    for (int index = 0; index < documentId.length(); index++) {
                        if (Character.isISOControl(documentId.charAt(index))) {
                            break check;
                        }
                    }
                    valid = true;
                }
            }
        }
        if (valid) {
            // On success, returns an object with exactly the keys authority and documentId,
            // holding the inputs unchanged.
            return SyncUtils.buildJsonObject(new KeyValuePair("authority", authority), new KeyValuePair("documentId", documentId));
        }
        ErrorReporter.raise("RESUME_RECORD",
                "\u6240\u9009\u76ee\u5f55\u8eab\u4efd\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
        return null;
    }

    /**
     * Returns the default for a type: zero for primitives, InclusionMode.NON_EMPTY for containers
     * and reference types, an empty string for String, the epoch for Date and Calendar, otherwise
     * null.
     */
    public static Object defaultValue(AnnotationMap type) {
        Class<?> rawClass = type.rawClass;
        Class<?> primitive = EmptyIterators.primitiveTypeOf(rawClass);
        if (primitive != null) {
            // Each boxed zero matches the primitive's own wrapper type, so callers can compare it
            // with equals against a boxed field value.
            if (primitive == int.class) {
                return 0;
            }
            if (primitive == long.class) {
                return 0L;
            }
            if (primitive == boolean.class) {
                return Boolean.FALSE;
            }
            if (primitive == double.class) {
                return 0.0;
            }
            if (primitive == float.class) {
                return 0.0F;
            }
            if (primitive == byte.class) {
                return (byte) 0;
            }
            if (primitive == short.class) {
                return (short) 0;
            }
            if (primitive == char.class) {
                return '\0';
            }
            // A primitive class not matched above, one the branches here do not cover, goes to
            // Checks.failArgument with a Class ... is not a primitive type message.
            Checks.failArgument(JsonHelpers.describeClass(primitive, new StringBuilder("Class "), " is not a primitive type"));
            return null;
        }
        // Containers and reference types are tested before String, Date and Calendar, so they get
        // the NON_EMPTY marker rather than an empty value.
        if (type.isContainerType() || type.isReferenceType()) {
            return InclusionMode.NON_EMPTY;
        }
        if (rawClass == String.class) {
            return "";
        }
        if (type.isTypeOrSubTypeOf(Date.class)) {
            // Each call returns a new Date or Calendar at epoch millisecond 0, so a caller that
            // changes one does not affect later defaults.
            return new Date(0L);
        }
        if (type.isTypeOrSubTypeOf(Calendar.class)) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(0L);
            return calendar;
        }
        return null;
    }

    public static int argbFromLstar(float lstar) {
        // Values below 1 and above 99 are clamped to black and white, so the cube formula runs
        // only for 1 to 99.
        if (lstar < 1.0F) {
            return Color.BLACK;
        }
        if (lstar > 99.0F) {
            return Color.WHITE;
        }
        float fy = (lstar + 16.0F) / 116.0F;
        // Above 8, Y is fy cubed; below that, the linear branch lstar / 903.2963 is used. The two
        // branches meet near lstar 8, where 0.008856452 * 903.2963 is about 8.
        float y = lstar > 8.0F ? fy * fy * fy : lstar / 903.2963F;
        float cubed = fy * fy * fy;
        boolean cubeExceedsEpsilon = cubed > 0.008856452F;
        // x and z use the same fy as y, so the color is a neutral gray. For lstar 50, cubed is
        // about 0.1842, and scaling by the white point gives X 17.51, Y 18.42 and Z 20.06.
        float x = cubeExceedsEpsilon ? cubed : (fy * 116.0F - 16.0F) / 903.2963F;
        float z = !cubeExceedsEpsilon ? (fy * 116.0F - 16.0F) / 903.2963F : cubed;
        float[] whitePoint = WHITE_POINT_D65;
        return ColorConversions.argbFromXyz(x * whitePoint[0], y * whitePoint[1], z * whitePoint[2]);
    }

    public static float linearized(int component) {
        // Maps a channel from 0 to 255 onto linear light from 0 to 100 with the sRGB curve. For
        // example, 10 takes the linear branch and gives about 0.30, and 128 gives about 21.59.
        float normalized = component / 255.0F;
        return (normalized <= 0.04045F ? normalized / 12.92F
                : (float) Math.pow((normalized + 0.055F) / 1.055F, 2.4000000953674316)) * 100.0F;
    }

    public static ParameterizedType asParameterizedType(Type type) {
        // A bounded wildcard such as ? extends List<String> unwraps recursively to List<String>.
        // Plain ? has the upper bound Object and yields null, and ? super X is rejected by the
        // lower-bound check.
        if (type instanceof ParameterizedType) {
            return (ParameterizedType) type;
        }
        if (type instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) type;
            if (wildcard.getLowerBounds().length != 0) {
                return null;
            }
            Type[] upperBounds = wildcard.getUpperBounds();
            if (upperBounds.length == 1) {
                return asParameterizedType(upperBounds[0]);
            }
        }
        return null;
    }

    public static TypeVariable asTypeVariable(Type type) {
        // Unwraps in the same way as asParameterizedType, so ? extends T yields the variable T,
        // and a lower-bounded wildcard yields null.
        if (type instanceof TypeVariable) {
            return (TypeVariable) type;
        }
        if (type instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) type;
            if (wildcard.getLowerBounds().length != 0) {
                return null;
            }
            Type[] upperBounds = wildcard.getUpperBounds();
            if (upperBounds.length == 1) {
                return asTypeVariable(upperBounds[0]);
            }
        }
        return null;
    }

    public static void writeProfileStamp(PackageInfo info, File filesDir) {
        File stampFile = new File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat");
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(stampFile))) {
            // DataOutputStream writes the long as 8 big-endian bytes, which is the format
            // writeProfile reads back with readLong.
            output.writeLong(info.lastUpdateTime);
        } catch (IOException e) {
            // The stamp is only an optimization; failing to write it is harmless.
        }
    }

    public static void addIdentity(JSch jsch, String name, byte[] key) {
        // Size limits are checked before parsing. 2097152 is 2 MiB, the same cap readKeyBytes
        // applies.
        if (key.length == 0) {
            ErrorReporter.raise("KEY_EMPTY", "\u8bf7\u5148\u9009\u62e9\u6216\u7c98\u8d34\u79c1\u94a5\u3002");
            return;
        }
        if (key.length > 2097152) {
            ErrorReporter.raise("KEY_LIMIT", "\u79c1\u94a5\u6587\u4ef6\u8d85\u8fc7 2 MiB\u3002");
            return;
        }
        try {
            // The key is added with no public key and no passphrase; encrypted keys are unlocked
            // later in loadPrivateKey, and any parse failure here becomes KEY_FORMAT.
            jsch.addIdentity(name, key, null, null);
        } catch (Exception e) {
            ErrorReporter.raise("KEY_FORMAT",
                    "\u65e0\u6cd5\u8bfb\u53d6\u79c1\u94a5\uff0c\u8bf7\u9009\u62e9 OpenSSH\u3001PEM \u6216 PKCS#8 \u79c1\u94a5\u6587\u4ef6\uff0c\u800c\u975e\u516c\u94a5\u3002");
        }
    }

    public static boolean matchesType(EmptyAnnotations resolver, AnnotationMap type, Type javaType) {
        // The raw class of type must be the constructed raw class of javaType or a subtype of it;
        // otherwise no further check is made.
        if (!type.isTypeOrSubTypeOf(resolver.constructType(javaType).rawClass)) {
            return false;
        }
        ParameterizedType parameterized = asParameterizedType(javaType);
        // If javaType is not parameterized, or names a different raw class, the subtype test alone
        // decides. For example, ArrayList<String> against List<Integer> returns true, while
        // List<String> against List<Integer> compares the arguments.
        if (parameterized == null || !Objects.equals(type.rawClass, parameterized.getRawType())) {
            return true;
        }
        Type[] actualTypeArguments = parameterized.getActualTypeArguments();
        TypeArguments bindings = type.getBindings();
        // Type arguments are compared by position through recursion, so a count mismatch fails at
        // once, and each nested argument must match in the same way.
        if (bindings.types.length != actualTypeArguments.length) {
            return false;
        }
        for (int index = 0; index < bindings.types.length; index++) {
            if (!matchesType(resolver, bindings.typeAt(index), actualTypeArguments[index])) {
                return false;
            }
        }
        return true;
    }

    // Reads at most 2 MiB of key data; one extra byte is read to detect oversized input.
    public static byte[] readKeyBytes(InputStream stream) {
        try {
            // The buffer is one byte larger than the 2 MiB cap. Filling it completely proves the
            // input is too large without reading the rest of the stream.
            byte[] buffer = new byte[2097153];
            int count = 0;
            try {
                while (count < 2097153) {
                    int read = stream.read(buffer, count, 2097153 - count);
                    if (read < 0) {
                        break;
                    }
                    if (read != 0) {
                        count += read;
                        continue;
                    }
                    // When read returns 0 without reaching the end, a single-byte read blocks for
                    // progress instead of spinning on zero-length reads.
                    int single = stream.read();
                    if (single < 0) {
                        break;
                    }
                    buffer[count] = (byte) single;
                    count++;
                }
                if (count <= 0) {
                    throw new TransferException("KEY_EMPTY",
                            "\u6240\u9009\u79c1\u94a5\u6587\u4ef6\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002");
                }
                // An input of exactly 2097152 bytes ends at EOF and is accepted; a 3 MiB input
                // stops at 2097153 bytes and fails with KEY_LIMIT.
                if (count > 2097152) {
                    throw new TransferException("KEY_LIMIT",
                            "\u79c1\u94a5\u6587\u4ef6\u8d85\u8fc7 2 MiB\uff0c\u8bf7\u9009\u62e9\u79c1\u94a5\u6587\u4ef6\u3002");
                }
                return Arrays.copyOf(buffer, count);
            } finally {
                // The working buffer is zeroed on every path, including exceptions; only the
                // trimmed copy leaves the method.
                Arrays.fill(buffer, 0, 2097153, (byte) 0);
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows TransferException and IOException unchanged without declaring
            // them.
            throw sneakyThrow(thrown);
        }
    }

    public static final String readFully(BufferedReader reader) {
        try {
            StringWriter writer = new StringWriter();
            char[] buffer = new char[8192];
            // Reads 8192-char chunks until read returns -1. The reader is left open for the caller
            // to close.
            for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                writer.write(buffer, 0, read);
            }
            return writer.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final LinkedHashMap resumeFolderDownload(JSONObject task, File stagingRoot, JSONObject sourceInfo,
            String sourceKey, ArrayList entries, Callback openStream, Callback notifyEntry, ComputeStep onEntryDone,
            StateListener onComplete, CancellationCheck cancellation, ComputeStep onProgress) {
        try {
            // Only download tasks in status running, unknown or failed may resume; unlike
            // requireResumable, running is allowed and resumeAvailable is not checked.
            if (!(CoreUtils.areEqual(task.optString("direction"), "download")
                    && TransferUtils.setOf(new String[]{"running", "unknown", "failed"})
                    .contains(task.optString("status")))) {
                ErrorReporter.raise("RESUME_STATE",
                        "\u6587\u4ef6\u5939\u4efb\u52a1\u72b6\u6001\u4e0d\u5141\u8bb8\u6062\u590d\u3002");
                return null;
            }
            JSONObject resume = task.optJSONObject("folderResume");
            if (resume == null) {
                ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u4e0d\u53ef\u7528\u3002");
                return null;
            }
            if (!(JsonHelpers.keySet(resume).equals(TransferUtils.setOf(new String[]{"phase", "checkpoint", "destination"}))
                    && CoreUtils.areEqual(resume.optString("phase"), "receiving"))) {
                ErrorReporter.raise("RESUME_STATE",
                        "\u6587\u4ef6\u5939\u4efb\u52a1\u53ef\u80fd\u5df2\u4ea4\u4ed8\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
                return null;
            }
            JSONObject checkpoint = resume.optJSONObject("checkpoint");
            if (checkpoint == null) {
                ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u4e0d\u53ef\u7528\u3002");
                return null;
            }
            String id = task.getString("id");
            String path = task.getString("path");
            // expected is built from the current source listing and later serves two checks: its
            // identity total for the checkpoint identity and its entries for the listing
            // comparison.
            JSONObject expected = AppStorageUtils.buildFolderManifest(id, sourceInfo, sourceKey, path, entries);
            // The checkpoint must have exactly the keys version, id, identity and entries, with
            // version the Integer 1 and id a String equal to the task id.
            if (!(JsonHelpers.keySet(checkpoint).equals(TransferUtils.setOf(new String[]{"version", "id", "identity", "entries"}))
                    && checkpoint.opt("version") instanceof Integer && checkpoint.optInt("version") == 1
                    && checkpoint.opt("id") instanceof String && CoreUtils.areEqual(checkpoint.optString("id"), id))) {
                ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u65e0\u6548\u3002");
                return null;
            }
            JSONObject identity = checkpoint.optJSONObject("identity");
            if (identity == null) {
                ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u65e0\u6548\u3002");
                return null;
            }
            // Checks the saved identity against the current source, path, scan tag and the total
            // taken from expected.
            DownloadResumeUtils.validateResumeCheckpoint(identity, sourceInfo, sourceKey, path, "folder-scan-v1",
                    expected.getJSONObject("identity").getLong("total"));
            JSONArray savedEntries = checkpoint.optJSONArray("entries");
            if (savedEntries == null) {
                ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u65e0\u6548\u3002");
                return null;
            }
            // At most 10000 saved entries are accepted, which bounds the work done before the
            // listing comparison.
            if (savedEntries.length() > 10000) {
                ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u8fc7\u5927\u3002");
                return null;
            }
            IntRange range = IntRanges.of(0, savedEntries.length());
            ArrayList<RemoteFileInfo> restored = new ArrayList<>(CollectionSizing.sizeOf(range));
            IndexRangeIterator indices = (IndexRangeIterator) range.iterator();
            while (indices.hasNext) {
                JSONObject saved = savedEntries.optJSONObject(indices.nextInt());
                // Each entry must have exactly the keys path, directory, size, modified and mode,
                // with path a String and directory a Boolean; the three numbers are read by
                // AppStorageUtils.readLongField.
                if (saved == null
                        || !(JsonHelpers.keySet(saved).equals(TransferUtils.setOf(new String[]{"path", "directory", "size", "modified", "mode"}))
                        && saved.opt("path") instanceof String && saved.opt("directory") instanceof Boolean)) {
                    ErrorReporter.raise("RESUME_RECORD", "\u6587\u4ef6\u5939\u6062\u590d\u8bb0\u5f55\u65e0\u6548\u3002");
                    return null;
                }
                restored.add(new RemoteFileInfo(Objects.requireNonNull(saved.getString("path")),
                        saved.getBoolean("directory"), AppStorageUtils.readLongField("size", saved),
                        AppStorageUtils.readLongField("modified", saved), AppStorageUtils.readLongField("mode", saved)));
            }
            // The saved listing must match the current source listing exactly.
            if (!CoreUtils.areEqual(AppStorageUtils.buildFolderManifest(id, sourceInfo, sourceKey, path, restored)
                    .getJSONArray("entries").toString(), expected.getJSONArray("entries").toString())) {
                ErrorReporter.raise("RESUME_SOURCE",
                        "\u539f\u6587\u4ef6\u5939\u5185\u5bb9\u6216\u5c5e\u6027\u5df2\u53d8\u5316\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
                return null;
            }
            // Entries are processed in the order of EntryComparator tag 2. The position in this
            // sorted list is the part number, so a later resume must sort the same way.
            List sorted = Lists.sortedWith(entries, new EntryComparator((byte) 2));
            LinkedHashMap<String, String> digests = new LinkedHashMap<>();
            int index = 0;
            for (Object item : sorted) {
                // index counts every sorted item, directories included, so part numbers skip
                // directory positions; for example, [dir a, file a/x, file b] uses parts 1 and 2.
                int next = index + 1;
                // Guards against the int index wrapping past Integer.MAX_VALUE.
                if (index < 0) {
                    ListUtil.throwIndexOverflow();
                    throw null;
                }
                RemoteFileInfo entry = (RemoteFileInfo) item;
                cancellation.check();
                if (!entry.directory) {
                    String entryPath = entry.path;
                    TaggedProgress progress = new TaggedProgress(onProgress, entry, (byte) 0);
                    if (!(index >= 0 && index < sorted.size() && !((RemoteFileInfo) sorted.get(index)).directory)) {
                        ErrorReporter.raise("RESUME_RECORD",
                                "\u6587\u4ef6\u5939\u6062\u590d\u9879\u76ee\u65e0\u6548\u3002");
                        return null;
                    }
                    RemoteFileInfo target = (RemoteFileInfo) sorted.get(index);
                    String taskId = task.getString("id");
                    cancellation.check();
                    File stagingDir = ResumeFolders.getResumeDir(stagingRoot, true);
                    File taskDir = new File(stagingDir, taskId);
                    Path taskPath = taskDir.toPath();
                    LinkOption[] options = {LinkOption.NOFOLLOW_LINKS};
                    LinkOption option = options[0];
                    // The third argument is true when the task directory is absent, checked
                    // without following links, so a symbolic link at that path counts as existing.
                    ResumeFolders.getTaskDir(stagingRoot, taskId, !Files.exists(taskPath, options));
                    // taskDir/<index>.part, for example 2.part, is used only to test whether the
                    // part already exists; getPartFile supplies the file actually written.
                    File partMarker = new File(taskDir, index + ".part");
                    File partFile = ResumeFolders.getPartFile(stagingRoot, taskId, index, target.size,
                            !Files.exists(partMarker.toPath(), option));
                    notifyEntry.invoke(entry);
                    InputStream input = (InputStream) openStream.invoke(entry);
                    String digest;
                    try {
                        // The current part length is passed as the starting offset together with
                        // the expected size, so bytes already staged by an earlier run are taken
                        // into account.
                        digest = TransferUtils.receiveToFile(input, partFile, partFile.length(), target.size,
                                cancellation, progress);
                    } catch (Throwable e) {
                        // On failure the stream is closed with the error attached and the error is
                        // rethrown; on success it is closed below.
                        CoreUtils.closeFinally(input, e);
                        throw e;
                    }
                    input.close();
                    cancellation.check();
                    ResumeFolders.getPartFile(stagingRoot, taskId, index, target.size, false);
                    FileInputStream verifyStream = new FileInputStream(partFile);
                    boolean intact;
                    try {
                        // The staged part is re-read and compared with the digest that the receive
                        // step returned, so content changed on disk between the two steps is
                        // caught.
                        intact = TransferUtils.matchesDigest(verifyStream, digest, target.size, cancellation, null);
                    } catch (Throwable e) {
                        CoreUtils.closeFinally(verifyStream, e);
                        throw e;
                    }
                    verifyStream.close();
                    if (!intact) {
                        ErrorReporter.raise("FILE_CHANGED",
                                "\u672c\u673a\u6682\u5b58\u5185\u5bb9\u5df2\u6539\u53d8\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
                        return null;
                    }
                    // notifyEntry is called once before receiving and again after the part is
                    // verified, and onEntryDone then receives the digest.
                    notifyEntry.invoke(entry);
                    onEntryDone.apply(entry, digest);
                    cancellation.check();
                    // The LinkedHashMap keeps the sorted order of the entries, keyed by the
                    // entry's own path.
                    digests.put(entryPath, digest);
                }
                index = next;
            }
            cancellation.check();
            // onComplete runs only after every file entry has been received and verified, with a
            // cancellation check on each side.
            onComplete.invoke();
            cancellation.check();
            return digests;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final void requireResumable(JSONObject task) {
        JSONObject resume = task.optJSONObject("folderResume");
        // Stricter than resumeFolderDownload: running is not accepted, resumeAvailable must be
        // true and destination must be an object. A record that markFolderResumeDelivering has
        // moved to delivering fails here.
        if (CoreUtils.areEqual(task.optString("direction"), "download")
                && TransferUtils.setOf(new String[]{"unknown", "failed"}).contains(task.optString("status"))
                && task.optBoolean("resumeAvailable") && resume != null
                && JsonHelpers.keySet(resume).equals(TransferUtils.setOf(new String[]{"phase", "checkpoint", "destination"}))
                && CoreUtils.areEqual(resume.optString("phase"), "receiving")
                && resume.optJSONObject("checkpoint") != null && resume.optJSONObject("destination") != null) {
            return;
        }
        ErrorReporter.raise("RESUME_STATE",
                "\u539f\u6587\u4ef6\u5939\u4efb\u52a1\u4e0d\u53ef\u6062\u590d\uff0c\u8bf7\u5148\u6838\u5b9e\u3002");
    }

    public void getCornerPath(PathBuilder path, float scale, float radius) {
        // The path is reset with start angle 180 and sweep 90, with the scaled radius passed as
        // the first argument.
        path.reset(radius * scale, 180.0F, 90.0F);
        double sin = Math.sin(Math.toRadians(90.0));
        double radiusValue = radius;
        double scaleValue = scale;
        // sin(90 degrees) is 1 and sin(0) is 0, so this is lineTo(radius * scale, 0); for example,
        // radius 8 and scale 2 give lineTo(16, 0).
        path.lineTo((float) (sin * radiusValue * scaleValue),
                (float) (Math.sin(Math.toRadians(0.0)) * radiusValue * scaleValue));
    }

    // Each subclass implements only its own role's methods; the others fail as in the merged original.
    public void setActive(boolean active) { throw new AbstractMethodError(); }

    public void cancel() { throw new AbstractMethodError(); }

    public void onError(Throwable error) { throw new AbstractMethodError(); }

    public void onEvent(CallDispatcher callDispatcher) { throw new AbstractMethodError(); }

    public void setPaused(boolean paused) { throw new AbstractMethodError(); }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(x), which tells the
        // compiler the branch ends.
        throw (T) thrown;
    }
}
