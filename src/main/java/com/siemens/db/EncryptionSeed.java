/*
 * Creates a random AES key, saves it under the alias "Key" in a password-protected keystore file
 * in the app's private storage, and reads it back as raw bytes. initializeEncryptionSeed writes
 * the file and getEncryptionKey loads it. getEncryptionKey returns something other than null only
 * after a successful write with the same password. A later successful initializeEncryptionSeed
 * call replaces the file with a new random key. Failures are swallowed: writing gives the caller
 * no signal, and reading returns null.
 */
package com.siemens.db;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptionSeed
{
    /**
     * File name under the app's files directory, used by both the writer and the reader.
     */
    private static String FILENAME  = "keystore.p12";
    private static String ALGORITHM = "AES";

    private static void storeEncryptionFile (String password, Context ctx)
    {
        SecretKey seed = getSecretKey ();
        KeyStore keyStore;
        try
        {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType ());
        }
        catch (KeyStoreException kse)
        {
            return;
        }

        try
        {
            // Loading from a null stream creates an empty keystore, which setKeyEntry needs before
            // it can add an entry.
            keyStore.load (null, null);
        }
        catch (NoSuchAlgorithmException nsea)
        {
            return;
        }
        catch (CertificateException ce)
        {
            return;
        }
        catch (IOException ioe)
        {
            return;
        }

        try
        {
            // One password protects both the entry and the file; getEncryptionKey relies on this
            // by passing the same password to load and to getKey.
            keyStore.setKeyEntry ("Key", seed, password.toCharArray (), null);
        }
        catch (KeyStoreException kse)
        {
            return;
        }

        OutputStream os;
        try
        {
            // MODE_PRIVATE keeps the file readable only by this app and replaces any earlier
            // contents.
            os = ctx.openFileOutput (FILENAME, Context.MODE_PRIVATE);
        }
        catch (FileNotFoundException e)
        {
            return;
        }

        try
        {
            keyStore.store (os, password.toCharArray ());
        }
        catch (KeyStoreException e)
        {
            return;
        }
        catch (NoSuchAlgorithmException e)
        {
            return;
        }
        catch (CertificateException e)
        {
            return;
        }
        catch (IOException e)
        {
            return;
        }

        try
        {
            os.close ();
        }
        catch (IOException e)
        {
        }

    }

    /**
     * Returns null when the file is missing, when the password does not open it, or when no entry
     * sits under "Key"; otherwise returns the raw key bytes, 32 for a 256-bit key.
     */
    public static byte[] getEncryptionKey (String password, Context ctx)
    {
        byte[] key = null;

        KeyStore keyStore;
        try
        {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType ());
        }
        catch (KeyStoreException kse)
        {
            return (key);
        }

        InputStream is;
        try
        {
            is = ctx.openFileInput (FILENAME);
        }
        catch (FileNotFoundException e)
        {
            return (key);
        }

        try
        {
            keyStore.load (is, password.toCharArray ());
        }
        catch (NoSuchAlgorithmException nsea)
        {
            return (key);
        }
        catch (CertificateException ce)
        {
            return (key);
        }
        catch (IOException ioe)
        {
            return (key);
        }

        try
        {
            is.close ();
        }
        catch (IOException ioe)
        {
            return (key);
        }

        Key k;
        try
        {
            k = keyStore.getKey ("Key", password.toCharArray ());
            // getKey gives null when the alias has no entry.
            if (k == null)
                return (key);
        }
        catch (UnrecoverableKeyException e)
        {
            return (key);
        }
        catch (KeyStoreException e)
        {
            return (key);
        }
        catch (NoSuchAlgorithmException e)
        {
            return (key);
        }

        key = k.getEncoded ();

        return (key);
    }

    public static void initializeEncryptionSeed (String password, Context ctx)
    {
        storeEncryptionFile (password, ctx);

        return;
    }

    /**
     * Asks for 256 bits first and drops to 192, then 128, when that size is rejected; a 192-bit
     * key gives getEncryptionKey 24 bytes.
     */
    private static SecretKey getSecretKey ()
    {
        SecureRandom sr = new SecureRandom ();

        KeyGenerator kgen;
        try
        {
            kgen = KeyGenerator.getInstance (ALGORITHM);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace ();
            return (null);
        }

        try
        {
            kgen.init (256, sr);
        }
        catch (Exception e)
        {
            try
            {
                kgen.init (192, sr);
            }
            catch (Exception e1)
            {
                kgen.init (128, sr);
            }
        }

        return (kgen.generateKey ());
    }
}
