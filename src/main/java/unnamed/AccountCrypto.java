/*
 * Turns an account password and a hex salt into an authentication token and a vault-wrapping key,
 * and seals or opens a vault with AES-GCM. deriveAccountKey runs scrypt over the password and
 * salt, then deriveSubKey derives two labelled 32-byte keys from that one output: one is returned
 * as URL-safe Base64 text, the other as raw bytes. encryptVault and decryptVault share one byte
 * layout (12-byte nonce, 16-byte tag, then ciphertext) and both bind the same associated-data
 * string. Bad input is passed to ErrorReporter and the method returns null.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class AccountCrypto {
    public static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /**
     * Accepts only URL-safe Base64 characters without '=' padding. An empty string matches and
     * decodes to an empty array. Any '+', '/' or '=' makes the method report and return null.
     */
    public static byte[] decodeUrlBase64(String encoded) {
        encoded.getClass();
        Pattern compile = Pattern.compile("^[A-Za-z0-9_-]*$");
        compile.getClass();
        if (compile.matcher(encoded).matches()) {
            byte[] decode = Base64.getUrlDecoder().decode(encoded);
            decode.getClass();
            return decode;
        }
        ErrorReporter.report("ACCOUNT_FORMAT", "账号加密内容格式不正确。");
        return null;
    }

    public static KeyValuePair deriveAccountKey(String password, String saltHex) throws InvalidKeyException, NoSuchAlgorithmException {
        boolean validInput;
        byte[] generate;
        int length = password.length();
        // The password must be 8 to 128 characters inclusive. The salt must be exactly 64
        // lowercase hex characters, which is 32 bytes.
        if (8 <= length && length < 129) {
            Pattern compile = Pattern.compile("^[a-f0-9]{64}$");
            compile.getClass();
            validInput = compile.matcher(saltHex).matches();
        } else {
            validInput = false;
        }
        if (!validInput) {
            ErrorReporter.report("ACCOUNT_INPUT", "账号密码请使用 8 至 128 个字符；与软件密码规则不同。");
            return null;
        }
        // Split the hex salt into two-character chunks.
        int hexLength = saltHex.length();
        // The capacity is half the length rounded up; for the 64-character salt checked above this
        // is 32.
        ArrayList hexPairs = new ArrayList((hexLength / 2) + (hexLength % 2 != 0 ? 1 : 0));
        int i = 0;
        while (i >= 0 && i < hexLength) {
            int end = i + 2;
            CharSequence subSequence = saltHex.subSequence(i, (end >= 0 && end <= hexLength) ? end : hexLength);
            subSequence.getClass();
            hexPairs.add(subSequence.toString());
            i = end;
        }
        ArrayList saltBytes = new ArrayList(CollectionSizing.sizeOf(hexPairs));
        int size = hexPairs.size();
        for (int i3 = 0; i3 < size; i3++) {
            String pair = (String) hexPairs.get(i3);
            JsonMerger.checkRadix(16);
            // parseInt gives 0..255 and the byte cast wraps values above 127, for example "ff"
            // becomes 255 and then -1.
            saltBytes.add(Byte.valueOf((byte) Integer.parseInt(pair, 16)));
        }
        byte[] salt = ByteArrays.toByteArray(saltBytes);
        byte[] bytes = password.getBytes(Charsets.UTF_8);
        bytes.getClass();
        try {
            // scrypt runs with N=32768, r=8, p=3 and a 32-byte output. The finally block wipes the
            // UTF-8 password bytes even when scrypt throws.
            generate = SCrypt.generate(bytes, salt, 32768, 8, 3, 32);
        } finally {
            Arrays.fill(bytes, 0, bytes.length, (byte) 0);
        }
        KeyValuePair keyValuePair;
        try {
            generate.getClass();
            // Both subkeys come from the same scrypt output under different labels. The
            // authentication key is encoded without padding, so 32 bytes give 43 characters, while
            // the "vault-wrap" key stays raw.
            keyValuePair = new KeyValuePair(Base64.getUrlEncoder().withoutPadding().encodeToString(deriveSubKey("authentication", generate)), deriveSubKey("vault-wrap", generate));
        } catch (Throwable t) {
            generate.getClass();
            Arrays.fill(generate, 0, generate.length, (byte) 0);
            throw t;
        }
        Arrays.fill(generate, 0, generate.length, (byte) 0);
        return keyValuePair;
    }

    public static byte[] encryptVault(byte[] plaintext, byte[] key, String associatedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Each call draws a fresh random 12-byte nonce. checkInput then requires a 32-byte key,
        // which means AES-256.
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        SyncUtils.checkInput(key.length == 32 && nonce.length == 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is Cipher.ENCRYPT_MODE, with a 128-bit authentication tag.
        cipher.init(1, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] bytes = associatedData.getBytes(Charsets.UTF_8);
        bytes.getClass();
        cipher.updateAAD(bytes);
        // doFinal returns the ciphertext with the 16-byte tag appended, and the next line moves
        // the tag ahead of it. For example, 100 plaintext bytes give 116 sealed bytes and a
        // 128-byte result.
        byte[] sealed = cipher.doFinal(plaintext);
        sealed.getClass();
        // Layout: nonce, then tag, then ciphertext.
        return ArrayUtils.concat(ArrayUtils.concat(nonce, ArrayUtils.copyOfRange(sealed, sealed.length - 16, sealed.length)), ArrayUtils.copyOfRange(sealed, 0, sealed.length - 16));
    }

    /**
     * Follows the HKDF-SHA256 shape. An extract HMAC keyed by the 32-byte array produces a
     * pseudo-random key, then one expand HMAC over the prefixed label yields the 32-byte subkey.
     */
    public static byte[] deriveSubKey(String label, byte[] secret) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] extractKey = new byte[32];
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(extractKey, "HmacSHA256"));
        byte[] pseudoRandomKey = mac.doFinal(secret);
        pseudoRandomKey.getClass();
        try {
            byte[] bytes = "up-shell-account-v1:".concat(label).getBytes(Charsets.UTF_8);
            bytes.getClass();
            // The single counter byte 1 means only one expand block is computed, so the output is
            // exactly one 32-byte HMAC.
            byte[] info = ArrayUtils.concat(bytes, new byte[]{1});
            Mac expandMac = Mac.getInstance("HmacSHA256");
            expandMac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            byte[] subKey = expandMac.doFinal(info);
            subKey.getClass();
            return subKey;
        } finally {
            // The pseudo-random key is wiped once expansion finishes or throws.
            pseudoRandomKey.getClass();
            Arrays.fill(pseudoRandomKey, 0, pseudoRandomKey.length, (byte) 0);
        }
    }

    public static byte[] decryptVault(byte[] sealed, byte[] key, String associatedData) {
        byte[] plaintext;
        key.getClass();
        // The minimum of 28 is a 12-byte nonce plus a 16-byte tag with empty plaintext. The
        // exclusive bound allows at most 4194304 bytes, and any other key length is rejected.
        if (28 > sealed.length || sealed.length >= 4194305 || key.length != 32) {
            ErrorReporter.report("VAULT_INVALID", "备份格式或密钥不正确，原资料已保留。");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE, and the nonce is taken from the first 12 bytes.
            cipher.init(2, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, ArrayUtils.copyOfRange(sealed, 0, 12)));
            byte[] bytes = associatedData.getBytes(Charsets.UTF_8);
            bytes.getClass();
            cipher.updateAAD(bytes);
            // This undoes the stored layout: bytes from 28 onward (the ciphertext) are followed by
            // bytes 12..27 (the tag), as GCM expects. A wrong key, a wrong associated-data string
            // or any altered byte fails the tag check and returns null.
            plaintext = cipher.doFinal(ArrayUtils.concat(ArrayUtils.copyOfRange(sealed, 28, sealed.length), ArrayUtils.copyOfRange(sealed, 12, 28)));
            plaintext.getClass();
        } catch (Exception e) {
            ErrorReporter.report("VAULT_LOCKED", "无法解锁云备份，原有资料已保留。");
            return null;
        }
        return plaintext;
    }
}
