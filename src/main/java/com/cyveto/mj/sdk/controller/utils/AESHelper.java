/*
 * Derives a 16-byte AES key and a 16-byte IV from the application's display label, then uses them
 * with AES/CBC to turn strings into Base64 text and back. getKey and getChain each take
 * alternating bytes of the UTF-8 label, stretch them to at least eight bytes, join them with fixed
 * text and hash that with md5. The same label therefore always gives the same key and IV.
 * AESEncode adds zero-byte padding itself and AESDncode cuts at the first zero byte, so the two
 * work as a pair with the same key and IV.
 */
package com.cyveto.mj.sdk.controller.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
    /**
     * Valid AES key lengths in bytes for AES-128, -192 and -256. The md5 result of getKey is 16
     * bytes.
     */
    public final static int KEY_BYTE_SIZE16  = 16;
    public final static int KEY_BYTE_SIZE24  = 24;
    public final static int KEY_BYTE_SIZE32  = 32;
    private final static String MOJING_KEY   = "com.cyveto.mj.CPAPP.";
    private final static String MOJING_CHAIN = ".MOJING";

    public static byte[] getKey(Context context){
        try {
            String packageName = getApplicationName(context);
            byte[] originTemp = packageName.getBytes("UTF-8");
            int originLength = originTemp.length;
            // Short inputs are padded up to eight bytes below, so the buffer needs at least eight.
            // A longer label keeps its full length, which is more than the every-other-byte copy
            // fills.
            if (originLength < 8) originLength = 8;
            byte[] originKey = new byte[originLength];

            int j = 0;
            // Keeps bytes at even positions. For a label "Demo" (D,e,m,o) that gives D and m, so j
            // ends at 2.
            for (int i = 0; i<originTemp.length; i++){
                if (i%2 == 0){
                    originKey[j] = originTemp[i];
                    j++;
                }
            }
            int temp = 0;
            // Repeats the collected bytes from the start until there are eight, so D,m becomes
            // DmDmDmDm.
            while (j < 8){
                originKey[j++] = originKey[temp++];
            }

            // The hash input is the fixed prefix followed by the j selected bytes, for "Demo" the
            // prefix plus DmDmDmDm. md5 turns it into exactly 16 bytes.
            byte[] keyTemp = new byte[j+MOJING_KEY.getBytes().length];
            byte[] mj = MOJING_KEY.getBytes("UTF-8");
            System.arraycopy(mj, 0, keyTemp, 0, mj.length);
            System.arraycopy(originKey, 0, keyTemp, mj.length, j);

            byte[] md5Key = md5(keyTemp);

            return md5Key;
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Mirrors getKey but keeps odd-position bytes and puts the fixed text after them. For "Demo"
     * it hashes eoeoeoeo followed by the suffix, giving 16 bytes, the AES/CBC IV size.
     */
    public static byte[] getChain(Context context){
        try {
            String packageName = getApplicationName(context);
            byte[] originTemp = packageName.getBytes("UTF-8");
            int originLength = originTemp.length;
            if (originLength < 8) originLength = 8;
            byte[] originKey = new byte[originLength];

            int j = 0;
            for (int i = 0; i<originTemp.length; i++){
                if (i%2 == 1){
                    originKey[j] = originTemp[i];
                    j++;
                }
            }
            int temp = 0;
            while (j < 8){
                originKey[j++] = originKey[temp++];
            }

            byte[] keyTemp = new byte[j+MOJING_CHAIN.getBytes().length];
            byte[] mj = MOJING_CHAIN.getBytes("UTF-8");
            System.arraycopy(originKey, 0, keyTemp, 0, j);
            System.arraycopy(mj, 0, keyTemp, j, mj.length);

            byte[] md5Key = md5(keyTemp);

            return md5Key;
        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the app's label from the package manager, not its package name. Changing the label
     * changes both the key and the IV.
     */
    private static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return  applicationName;
    }


    /**
     * Encodes content in the platform default charset and zero-pads it to the cipher block size,
     * so 20 bytes become 32 and 32 stay 32. Mode 1 is Cipher.ENCRYPT_MODE and flag 2 is
     * Base64.NO_WRAP. A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, ends in
     * a caught exception and a null result.
     */
    public static String AESEncode(byte[] encodeRules,String content, byte[] ivParameter){
        try {

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            int blockSize = cipher.getBlockSize();
            byte[] dataBytes = content.getBytes();
            int plaintextLength = dataBytes.length;
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);


            SecretKeySpec skeySpec = new SecretKeySpec(encodeRules, "AES");
            IvParameterSpec iv = new IvParameterSpec(ivParameter);
            cipher.init(1, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(plaintext);
            return Base64.encodeToString(encrypted,2);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Reverses AESEncode with the same key and IV; mode 2 is Cipher.DECRYPT_MODE. Decoded input
     * whose length is not a multiple of 16 makes doFinal throw, which is caught, and null is
     * returned.
     */
    public static String AESDncode(byte[] encodeRules,String content, byte[] ivParameter){
        try {
            //目标是无补码，自己进行补码
            SecretKeySpec skeySpec = new SecretKeySpec(encodeRules, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec iv = new IvParameterSpec(ivParameter);
            cipher.init(2, skeySpec,iv);

            byte[] code = Base64.decode(content,2);
            byte[] decrypted = cipher.doFinal(code);
            return DncodePaddingZero(decrypted);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cuts the decrypted bytes at the first zero byte and decodes the rest as UTF-8. A zero byte
     * inside the original text therefore also ends the result.
     */
    private static String DncodePaddingZero(byte[] bytes){
        int length = 0;
        for (byte b : bytes) {
            if (b == 0) break;
            length++;
        }
        try {
            String str = new String(bytes, 0, length, "UTF-8");
            return str;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the 16-byte MD5 digest, or null for a null or empty buffer. getKey and getChain
     * always pass at least eight bytes.
     */
    public static byte[] md5(byte[] buffer) {
        if (buffer == null || buffer.length < 1) return null;
        MessageDigest md = null;
        byte[] digest  = null;
        try {
            md = MessageDigest.getInstance("MD5");
            digest = md.digest(buffer);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Writes each byte as two lowercase hex digits, adding a leading zero where needed, so 0x0A
     * becomes "0a". Null or empty input gives null.
     */
    private static String toHex(byte[] bytes) {
        if (bytes == null || bytes.length <1) return null;
        String result = "";
        for (byte byt : bytes) {
            String temp = Integer.toHexString(byt & 0xFF);
            if (temp.length() == 1) temp = "0" + temp;
            result += temp;
        }
        return result;
    }


}
