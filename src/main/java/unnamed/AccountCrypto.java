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
     * Returns null after reporting ACCOUNT_FORMAT when the input is not in the URL-safe alphabet.
     * The check rejects '+', '/' and '=' padding.
     */
    public static byte[] decodeUrlBase64(String str) {
        str.getClass();
        // Only the alphabet is checked here; the decoder handles length.
        Pattern compile = Pattern.compile("^[A-Za-z0-9_-]*$");
        compile.getClass();
        if (compile.matcher(str).matches()) {
            byte[] decode = Base64.getUrlDecoder().decode(str);
            decode.getClass();
            return decode;
        }
        ErrorReporter.report("ACCOUNT_FORMAT", "账号加密内容格式不正确。");
        return null;
    }

    /**
     * Returns null after reporting ACCOUNT_INPUT unless the password has 8 to 128 chars and the
     * salt is exactly 64 lowercase hex digits. Otherwise it returns the authentication token and
     * the vault-wrap key.
     */
    public static KeyValuePair deriveAccountKey(String str, String str2) throws InvalidKeyException, NoSuchAlgorithmException {
        boolean z;
        byte[] generate;
        int length = str.length();
        if (8 <= length && length < 129) {
            Pattern compile = Pattern.compile("^[a-f0-9]{64}$");
            compile.getClass();
            z = compile.matcher(str2).matches();
        } else {
            z = false;
        }
        if (!z) {
            ErrorReporter.report("ACCOUNT_INPUT", "账号密码请使用 8 至 128 个字符；与软件密码规则不同。");
            return null;
        }
        // Split the hex salt into two-character chunks.
        int hexLength = str2.length();
        // The 64-digit salt always gives 32 chunks, so the odd-length rounding never comes into
        // play.
        ArrayList arrayList = new ArrayList((hexLength / 2) + (hexLength % 2 != 0 ? 1 : 0));
        int i = 0;
        while (i >= 0 && i < hexLength) {
            int i2 = i + 2;
            CharSequence subSequence = str2.subSequence(i, (i2 >= 0 && i2 <= hexLength) ? i2 : hexLength);
            subSequence.getClass();
            arrayList.add(subSequence.toString());
            i = i2;
        }
        ArrayList arrayList2 = new ArrayList(CollectionSizing.sizeOf(arrayList));
        int size = arrayList.size();
        for (int i3 = 0; i3 < size; i3++) {
            String str3 = (String) arrayList.get(i3);
            JsonMerger.checkRadix(16);
            // The narrowing cast maps values above 127 into signed range: "ff" gives 255, stored
            // as -1.
            arrayList2.add(Byte.valueOf((byte) Integer.parseInt(str3, 16)));
        }
        byte[] salt = ByteArrays.toByteArray(arrayList2);
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        bytes.getClass();
        // The password bytes are zeroed even if scrypt throws.
        try {
            // scrypt with N=32768, r=8, p=3 gives a 32-byte master secret. Changing any of these
            // values gives different keys for the same password.
            generate = SCrypt.generate(bytes, salt, 32768, 8, 3, 32);
        } finally {
            Arrays.fill(bytes, 0, bytes.length, (byte) 0);
        }
        KeyValuePair keyValuePair;
        try {
            generate.getClass();
            // The token is the authentication subkey in unpadded URL Base64: 32 bytes become 43
            // chars. The vault-wrap subkey stays raw. The master secret is zeroed on both paths.
            keyValuePair = new KeyValuePair(Base64.getUrlEncoder().withoutPadding().encodeToString(deriveSubKey("authentication", generate)), deriveSubKey("vault-wrap", generate));
        } catch (Throwable th) {
            generate.getClass();
            Arrays.fill(generate, 0, generate.length, (byte) 0);
            throw th;
        }
        Arrays.fill(generate, 0, generate.length, (byte) 0);
        return keyValuePair;
    }

    /**
     * The key must be 32 bytes. The same associated-data string must be given to decryptVault, or
     * authentication fails.
     */
    public static byte[] encryptVault(byte[] bArr, byte[] bArr2, String str) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh random 12-byte nonce is made on every call, so one key never reuses a nonce.
        byte[] bArr3 = new byte[12];
        new SecureRandom().nextBytes(bArr3);
        SyncUtils.checkInput(bArr2.length == 32 && bArr3.length == 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, new SecretKeySpec(bArr2, "AES"), new GCMParameterSpec(128, bArr3));
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        bytes.getClass();
        cipher.updateAAD(bytes);
        byte[] doFinal = cipher.doFinal(bArr);
        doFinal.getClass();
        // Layout: nonce, then tag, then ciphertext.
        return ArrayUtils.concat(ArrayUtils.concat(bArr3, ArrayUtils.copyOfRange(doFinal, doFinal.length - 16, doFinal.length)), ArrayUtils.copyOfRange(doFinal, 0, doFinal.length - 16));
    }

    /**
     * Extract-then-expand with HMAC-SHA256. The extract key is a fresh 32-byte array, and the
     * expand step yields one block using the label and counter byte 1. Each label gives an
     * independent 32-byte subkey.
     */
    public static byte[] deriveSubKey(String str, byte[] bArr) throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] bArr2 = new byte[32];
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(bArr2, "HmacSHA256"));
        byte[] doFinal = mac.doFinal(bArr);
        doFinal.getClass();
        try {
            byte[] bytes = "up-shell-account-v1:".concat(str).getBytes(Charsets.UTF_8);
            bytes.getClass();
            byte[] bArr4 = ArrayUtils.concat(bytes, new byte[]{1});
            Mac mac2 = Mac.getInstance("HmacSHA256");
            mac2.init(new SecretKeySpec(doFinal, "HmacSHA256"));
            byte[] doFinal2 = mac2.doFinal(bArr4);
            doFinal2.getClass();
            return doFinal2;
        } finally {
            doFinal.getClass();
            Arrays.fill(doFinal, 0, doFinal.length, (byte) 0);
        }
    }

    /**
     * Returns null after reporting when the length or key is invalid, or when decryption or tag
     * checking fails. The caller's data is never changed.
     */
    public static byte[] decryptVault(byte[] bArr, byte[] bArr2, String str) {
        byte[] plaintext;
        bArr2.getClass();
        // 28 bytes is the nonce plus the tag, which means an empty plaintext. The upper limit
        // allows at most 4194304 bytes in total.
        if (28 > bArr.length || bArr.length >= 4194305 || bArr2.length != 32) {
            ErrorReporter.report("VAULT_INVALID", "备份格式或密钥不正确，原资料已保留。");
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(2, new SecretKeySpec(bArr2, "AES"), new GCMParameterSpec(128, ArrayUtils.copyOfRange(bArr, 0, 12)));
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            bytes.getClass();
            cipher.updateAAD(bytes);
            // The ciphertext and tag are put back in the cipher's order, ciphertext first.
            plaintext = cipher.doFinal(ArrayUtils.concat(ArrayUtils.copyOfRange(bArr, 28, bArr.length), ArrayUtils.copyOfRange(bArr, 12, 28)));
            plaintext.getClass();
        } catch (Exception e) {
            ErrorReporter.report("VAULT_LOCKED", "无法解锁云备份，原有资料已保留。");
            return null;
        }
        return plaintext;
    }
}
