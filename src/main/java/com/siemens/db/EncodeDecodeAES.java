package com.siemens.db;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the encrypted columns of the connection table.
 *
 * Current format: AES/CBC/PKCS5Padding under the key from EncryptionSeed and the row's own
 * 16-byte IV (column IV). Text columns hold the cipher text of the UTF-8 bytes as Base64 without
 * line breaks; the CERTIFICATE blob holds the cipher bytes as they are. An empty text stands for
 * an empty value and is never encrypted, so decrypting "" gives "".
 *
 * Format of the releases before the app password (read by decryptOldData only): the row has no
 * IV; the PASSWORD column holds AES/ECB/PKCS5Padding cipher text of the UTF-8 password as Base64,
 * and the key is the UTF-8 bytes of the seed, the first 16 characters of the Wi-Fi MAC address
 * (Utils.getMacSeed), that is an AES-128 key. An empty column means no saved password.
 *
 * Every failure (wrong key, bad padding, bad Base64, null values) throws; callers catch it.
 */
public class EncodeDecodeAES
{
    private static final String CIPHER     = "AES/CBC/PKCS5Padding";
    private static final String OLD_CIPHER = "AES/ECB/PKCS5Padding";
    private static final String ALGORITHM  = "AES";
    private static final int    IV_LENGTH  = 16;

    /**
     * A fresh random IV for one connection row.
     */
    public static byte[] generateIV ()
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom ().nextBytes (iv);

        return (iv);
    }

    public static String encrypt (byte[] key, String text, byte[] iv) throws GeneralSecurityException
    {
        byte[] data = encrypt (key, text.getBytes (StandardCharsets.UTF_8), iv);

        return (Base64.encodeToString (data, Base64.NO_WRAP));
    }

    public static String decrypt (byte[] key, String text, byte[] iv) throws GeneralSecurityException
    {
        if (text.isEmpty ())
            return ("");

        byte[] data = decrypt (key, decodeBase64 (text), iv);

        return (new String (data, StandardCharsets.UTF_8));
    }

    public static byte[] encrypt (byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException
    {
        return (cbc (Cipher.ENCRYPT_MODE, key, iv).doFinal (data));
    }

    public static byte[] decrypt (byte[] key, byte[] data, byte[] iv) throws GeneralSecurityException
    {
        return (cbc (Cipher.DECRYPT_MODE, key, iv).doFinal (data));
    }

    /**
     * Reads a password stored by the releases before the app password (see the class comment).
     */
    public static String decryptOldData (String seed, String data) throws GeneralSecurityException
    {
        if (data.isEmpty ())
            return ("");

        Cipher cipher = Cipher.getInstance (OLD_CIPHER);
        cipher.init (Cipher.DECRYPT_MODE,
                new SecretKeySpec (seed.getBytes (StandardCharsets.UTF_8), ALGORITHM));

        return (new String (cipher.doFinal (decodeBase64 (data)), StandardCharsets.UTF_8));
    }

    private static Cipher cbc (int mode, byte[] key, byte[] iv) throws GeneralSecurityException
    {
        // SecretKeySpec and IvParameterSpec throw IllegalArgumentException on a null key or IV;
        // it is passed on like the cipher's own exceptions.
        Cipher cipher = Cipher.getInstance (CIPHER);
        cipher.init (mode, new SecretKeySpec (key, ALGORITHM), new IvParameterSpec (iv));

        return (cipher);
    }

    private static byte[] decodeBase64 (String text) throws GeneralSecurityException
    {
        try
        {
            return (Base64.decode (text, Base64.DEFAULT));
        }
        catch (IllegalArgumentException e)
        {
            throw new GeneralSecurityException ("cipher text is not Base64", e);
        }
    }
}
