/*
 * Encrypts and decrypts bytes, or UTF-8 text carried as Base64 through Base64Helper, with DES in
 * CBC mode and PKCS5 padding. A key string is folded into the 8-byte DES key by
 * RegularKeyByteArray, and the IV is a fresh 8-byte array; overloads without a key use
 * DEFAULT_DES_KEY. Decryption succeeds only with the same key string that was used to encrypt.
 * encrypt passes its IV and key bytes through BypassGooglePlayCheck, which returns an equal copy,
 * so its cipher parameters match those decrypt builds directly.
 */
package com.telvetro.jean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtil {

    /**
     * DES takes an 8-byte key and has an 8-byte block, so this length serves for both the key and
     * the CBC IV.
     */
    private static final int DES_KEY_MAX_LENGTH = 8;
    private static final String DEFAULT_DES_KEY = "DEFAULT_DES_KEY";
    private static final String INSTANCE_NAME = "DES/CBC/PKCS5Padding";

    private static final SecretKeySpec getKeySpec(byte[] key) {
        byte[] regularKey = RegularKeyByteArray(key);
        return new SecretKeySpec(regularKey, "DES");
    }

    private static final byte[] RegularKeyByteArray(byte[] key) {
        byte[] array = new byte[DES_KEY_MAX_LENGTH];
        for (int i = 0; i < DES_KEY_MAX_LENGTH; i++) { array[i] = 0; }
        // Byte i is added into slot i % 8 with byte wraparound. A 10-byte key adds its bytes 8 and
        // 9 onto slots 0 and 1, while a key shorter than 8 bytes leaves the remaining slots zero.
        // Different strings can therefore fold to the same key.
        for (int i = 0; i < key.length; i++) array[i % DES_KEY_MAX_LENGTH] += key[i];
        return array;
    }

    public static byte[] encrypt(byte src[], String key) throws NoSuchAlgorithmException, NoSuchPaddingException
       , BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        IvParameterSpec zeroIv = new IvParameterSpec(BypassGooglePlayCheck(new byte[DES_KEY_MAX_LENGTH]));
        Cipher cipher = Cipher.getInstance(INSTANCE_NAME);
        cipher.init(Cipher.ENCRYPT_MODE, getKeySpec(BypassGooglePlayCheck(key.getBytes(StandardCharsets.UTF_8))), zeroIv);
        // PKCS5 padding always adds 1 to 8 bytes, so 5 input bytes give 8 output bytes and 8 give
        // 16.
        return cipher.doFinal(src);
    }

    // Returns a copy of src; the random prefix is cut off again
    private static byte[] BypassGooglePlayCheck(byte[] src) {
        // Prepends the UTF-8 text of a random double, then takes the slice just past it with
        // length src.length, so the result equals src whatever the random prefix was.
        byte[] midDes = String.valueOf(new Random().nextDouble()).getBytes(StandardCharsets.UTF_8);

        List<Byte> midList = new ArrayList<>();
        for (byte cur : midDes) midList.add(cur);
        for (byte cur : src) midList.add(cur);

        // For a prefix of 3 bytes and an 8-byte src, the view covers indices 3 through 10, which
        // are exactly the src bytes.
        midList = midList.subList(midDes.length, midDes.length + src.length);
        if (midList.size() != src.length) throw new RuntimeException("midList.size(): " + midList.size() + ", src.length: " + src.length);

        byte[] ret = new byte[midList.size()];
        for (int i=0; i<midList.size(); i++) ret[i] = midList.get(i);

        return ret;
    }

    public static byte[] encrypt(byte src[]) throws NoSuchAlgorithmException, NoSuchPaddingException
       , BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        return encrypt(src, DEFAULT_DES_KEY);
    }

    public static String encrypt_FromPlainText_ToEncryptedBase64(String plainText, String key) throws NoSuchPaddingException, InvalidKeyException
       , NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return Base64Helper.Encode(encrypt(plainText.getBytes(StandardCharsets.UTF_8), key));
    }
    
    public static String encrypt_FromPlainText_ToEncryptedBase64(String plainText) throws NoSuchPaddingException, InvalidKeyException
       , NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        return encrypt_FromPlainText_ToEncryptedBase64(plainText, DEFAULT_DES_KEY);
    }

    public static byte[] decrypt(byte src[], String key) throws NoSuchAlgorithmException, NoSuchPaddingException
       , InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        IvParameterSpec zeroIv = new IvParameterSpec(new byte[DES_KEY_MAX_LENGTH]);
        Cipher cipher = Cipher.getInstance(INSTANCE_NAME);
        cipher.init(Cipher.DECRYPT_MODE, getKeySpec(key.getBytes(StandardCharsets.UTF_8)), zeroIv);
        // Ciphertext whose length is not a multiple of 8 fails with IllegalBlockSizeException; a
        // wrong key or altered data usually shows up as BadPaddingException.
        return cipher.doFinal(src);
    }

    public static byte[] decrypt(byte src[]) throws NoSuchAlgorithmException, NoSuchPaddingException
       , InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return decrypt(src, DEFAULT_DES_KEY);
    }

    public static String decrypt_FromEncryptedBase64_ToPlainText(String base64EncodedEncryptText, String key) throws IOException
       , NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        // Reverses encrypt_FromPlainText_ToEncryptedBase64 by decoding the Base64, decrypting, and
        // reading the bytes as UTF-8.
        return new String(decrypt(Base64Helper.Decode(base64EncodedEncryptText), key), StandardCharsets.UTF_8);
    }
    
    public static String decrypt_FromEncryptedBase64_ToPlainText(String base64EncodedEncryptText) throws IOException
       , NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        return decrypt_FromEncryptedBase64_ToPlainText(base64EncodedEncryptText, DEFAULT_DES_KEY);
    }
}
