/*
 * Keeps one JSON document of hosts, credentials, commands, preferences and tasks in a file,
 * encrypted with AES-GCM under a key held in the Android keystore. loadStore decrypts the file
 * once, caches it and hands out fresh copies. saveStore encrypts the document, writes it through
 * AtomicFile, and refreshes the cache and profile index only after the write succeeds. The
 * software password is not the encryption key: only its salted PBKDF2 hash is stored in the
 * document, for checks.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkbenchStore {
    /**
     * Written as the first byte of the file, and loadStore checks it before decrypting.
     */
    private static final byte FORMAT_VERSION = 1;
    public final AtomicFile file;
    /**
     * Bound into every encryption as additional authenticated data, so decrypting with a different
     * label fails the GCM tag check.
     */
    public final byte[] aad = "up-shell-android-local-v1".getBytes(Charsets.UTF_8);
    public final ProfileStore profiles;
    public final SecureRandom random = new SecureRandom();
    public JSONObject cache;

    public WorkbenchStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "workbench-v1.aes"));
        ProfileStore store = new ProfileStore((byte) 5, false);
        store.entries = EmptyMap.INSTANCE;
        profiles = store;
    }

    public static byte[] deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException,
        InvalidKeySpecException {
        // Accepts 1 to 65,536 characters, and raises the PASSWORD failure outside that range.
        if (password.length() <= 0 || password.length() > 65_536) {
            Failures.raise("PASSWORD", "软件密码不能为空。");
            return null;
        }
        // Uses 310,000 rounds of HMAC-SHA256 with a 256-bit output, so the result is 32 bytes. The
        // same password and salt always give the same bytes, which is how changePassword checks
        // the current password.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 310_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
        } finally {
            // PBEKeySpec keeps its own copy of the characters, and clearing it in finally wipes
            // that copy even when derivation throws.
            spec.clearPassword();
        }
    }

    public final synchronized JSONObject setupPassword(String password) throws IOException,
        InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
        CertificateException, InvalidKeySpecException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, TransferException {
        // loadStore returns null only when neither the file nor its .bak copy exists. An existing
        // store is refused here and an unreadable one throws from loadStore, so setup cannot
        // replace old data.
        if (loadStore() != null) throw new TransferException("ALREADY_SETUP", "软件密码已设置，未覆盖原资料。");
        byte[] salt = new byte[32];
        random.nextBytes(salt);
        JSONObject initial = SyncUtils.buildJsonObject(new KeyValuePair[]{
            new KeyValuePair("version", 1), new KeyValuePair("deviceId", UUID.randomUUID().toString()),
            new KeyValuePair("passwordSalt", Base64.encodeToString(salt, Base64.NO_WRAP)),
            new KeyValuePair("passwordHash", Base64.encodeToString(deriveKey(password, salt), Base64.NO_WRAP)),
            new KeyValuePair("hosts", new JSONArray()), new KeyValuePair("credentials", new JSONArray()),
            new KeyValuePair("knownHosts", new JSONObject()), new KeyValuePair("commands", new JSONArray()),
            new KeyValuePair("groups", new JSONArray()), new KeyValuePair("preferences", SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("theme", "night"), new KeyValuePair("fontSize", 14)})), new KeyValuePair("tasks", new JSONArray())});
        // Only setup passes true, so this is the only place a missing keystore key may be created.
        saveStore(initial, true);
        return SyncUtils.buildJsonObject(new KeyValuePair[]{new KeyValuePair("state", "ready"), new KeyValuePair("provider", "local-password"), new KeyValuePair("legacy", false)});
    }

    public final synchronized KeyValuePair resolveAiProfile(String profileId) throws JSONException, TransferException {
        JSONObject store = loadStore();
        JSONObject profile = JsonMerger.findProfile(profileId, JsonMerger.normalizeProfiles(store));
        if (profile == null) throw new TransferException("AI_CONFIG", "请先选择 AI 配置。");
        KeyValuePair material = (KeyValuePair) ((Map) profiles.entries).get(profile.getString("id"));
        if (material == null || material.second == null) {
            throw new TransferException("AI_PROFILE_MISSING", "这套 AI 配置已不存在。");
        }
        return new KeyValuePair(profile, (String) material.second);
    }

    public final synchronized void changePassword(String current, String next) throws IOException,
        InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
        CertificateException, InvalidKeySpecException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException, TransferException {
        JSONObject store = loadStore();
        if (store == null) throw new TransferException("SETUP_REQUIRED", "请先设置软件密码。");
        byte[] salt = Base64.decode(store.getString("passwordSalt"), Base64.DEFAULT);
        byte[] derived = deriveKey(current, salt);
        try {
            // MessageDigest.isEqual takes the same time no matter where the bytes first differ.
            if (!MessageDigest.isEqual(
                derived, Base64.decode(store.getString("passwordHash"), Base64.DEFAULT))) {
                throw new TransferException("PASSWORD_WRONG", "原软件密码不正确，资料未改变。");
            }
        } finally {
            Arrays.fill(derived, 0, derived.length, (byte) 0);
        }

        byte[] nextSalt = new byte[32];
        random.nextBytes(nextSalt);
        // Only the salt and hash change; saveStore encrypts the document again under the same
        // keystore key, so nothing is re-keyed by the new password.
        store.put("passwordSalt", Base64.encodeToString(nextSalt, Base64.NO_WRAP))
            .put("passwordHash", Base64.encodeToString(deriveKey(next, nextSalt), Base64.NO_WRAP));
        saveStore(store, false);
    }

    public final SecretKey getOrCreateKey(boolean create) throws IOException, InvalidAlgorithmParameterException,
        KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
        UnrecoverableKeyException, java.security.cert.CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey("up-shell.android.workbench.v1", null);
        if (key instanceof SecretKey) return (SecretKey) key;
        // When creation is not allowed, a missing key is reported instead of replaced, because a
        // new key could not open the existing file.
        if (!create) {
            Failures.raise("KEY_UNAVAILABLE", "本机保护密钥不可用，原资料已保留。请在原设备核实，不能通过重新设置覆盖。");
            return null;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Makes a 256-bit AES key limited to GCM with no padding, so the keystore picks the IV for
        // each encryption itself.
        generator.init(new KeyGenParameterSpec.Builder(
            "up-shell.android.workbench.v1",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    public final JSONObject updateStore(Function update) {
        try {
            synchronized (this) {
                // The load, the change and the save all run under one lock, so updates running at
                // the same time cannot lose each other's changes. update works on a copy, and the
                // cache changes only if saveStore succeeds.
                JSONObject store = loadStore();
                if (store == null) throw new TransferException("SETUP_REQUIRED", "请先设置软件密码。");
                update.apply(store);
                saveStore(store, false);
                return new JSONObject(store.toString());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final JSONObject loadStore() {
        try {
            synchronized (this) {
                // Reparsing the cached text gives each caller a separate object, so a caller's
                // edits reach the cache only when saved.
                if (cache != null) return new JSONObject(cache.toString());
                // AtomicFile.openRead can recover the .bak copy left by an interrupted write, so
                // either file counts as an existing store; with neither file, null means no
                // password has been set up.
                if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
                    return null;
                }
                try {
                    // The limit of 33,554,432 bytes (32 × 1024 × 1024) is checked before reading,
                    // so an oversized file is never pulled into memory.
                    if (file.getBaseFile().length() > 32L * 1024L * 1024L) {
                        throw new TransferException("STORE_LIMIT", "本地资料过大，原件已保留。");
                    }
                    byte[] stored;
                    try (FileInputStream stream = file.openRead()) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
                        byte[] chunk = new byte[8192];
                        for (int read = stream.read(chunk); read >= 0; read = stream.read(chunk)) {
                            buffer.write(chunk, 0, read);
                        }
                        stored = buffer.toByteArray();
                    }
                    // 文件格式：1 字节版本 + 12 字节 IV + 密文（含 GCM 标签）。
                    SyncUtils.checkInput(stored.length >= 29 && stored[0] == FORMAT_VERSION);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(false),
                        new GCMParameterSpec(128, ArrayUtils.copyRange(stored, 1, 13)));
                    cipher.updateAAD(aad);
                    // doFinal verifies the tag over the ciphertext and aad, so a wrong key,
                    // changed bytes or a different label throw here.
                    byte[] plain = cipher.doFinal(stored, 13, stored.length - 13);
                    JSONObject loaded;
                    try {
                        // A strict decoder reports malformed UTF-8 instead of replacing it, so bad
                        // bytes end up as STORE_LOCKED.
                        String text = Charsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(plain)).toString();
                        loaded = new JSONObject(text);
                    } finally {
                        Arrays.fill(plain, 0, plain.length, (byte) 0);
                    }
                    if (loaded.getInt("version") != 1) {
                        throw new TransferException("STORE_VERSION", "资料版本不受支持，原件已保留。");
                    }
                    // The cache is set only after the version check, so a rejected document is
                    // never cached and the next call reads the file again.
                    cache = loaded;
                    profiles.index(cache);
                    return new JSONObject(cache.toString());
                } catch (TransferException e) {
                    throw e;
                } catch (Exception e) {
                    throw new TransferException("STORE_LOCKED", "本机资料无法解密或已损坏，原件已保留；请勿清除应用数据。");
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void saveStore(JSONObject value, boolean allowCreateKey) throws IOException,
        InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
        java.security.cert.CertificateException, javax.crypto.BadPaddingException,
        javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        byte[] plain = value.toString().getBytes(Charsets.UTF_8);
        if (plain.length > 32 * 1024 * 1024) {
            Failures.raise("STORE_LIMIT", "本地资料超过保存上限，原资料已保留。");
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed in, so the cipher generates one during init; getIV then reads it back so
        // it can be stored in the file.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(allowCreateKey));
        cipher.updateAAD(aad);
        byte[] encrypted;
        try {
            // The layout is the version byte, the IV, then the ciphertext with the 16-byte tag
            // appended; for example, a 100-byte plaintext gives 1 + 12 + 116 = 129 bytes.
            encrypted = ArrayUtils.concat(
                ArrayUtils.concat(new byte[]{FORMAT_VERSION}, cipher.getIV()),
                cipher.doFinal(plain)
            );
        } finally {
            Arrays.fill(plain, 0, plain.length, (byte) 0);
        }
        // finishWrite commits the new bytes and failWrite discards them, so a failed write keeps
        // the earlier file.
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(encrypted);
            file.finishWrite(stream);
            // The cache and profile index change only after finishWrite succeeds. The cache gets a
            // copy, so later edits to value do not reach it.
            cache = new JSONObject(value.toString());
            profiles.index(cache);
        } catch (Exception e) {
            file.failWrite(stream);
            Failures.raise("STORE_WRITE", "保存未完成，原有资料已保留。");
        }
    }

    // 不声明地重新抛出受检异常。
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
