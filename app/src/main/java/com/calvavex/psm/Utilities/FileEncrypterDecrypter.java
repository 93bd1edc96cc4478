package com.calvavex.psm.Utilities;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * FileEncrypterDecrypter.java
 *
 * This class is used to encrypt/decrypt files to be cached in the PSM application
 *
 */
public class FileEncrypterDecrypter {
    private Cipher mEcipher, mDcipher;
    private SecretKey mSecretKey;
    private AlgorithmParameterSpec mParamSpec;
    StandardDevicePreferences standardDevicePreferences;


    /**
     * Initial vector for the cipher: AES takes 16 bytes.
     */
    private static byte[] iv = new byte[] { (byte) 0xB2, 0x12, (byte) 0xD5, (byte) 0xB2, 0x44, 0x21, (byte) 0xC3, (byte) 0xC3, (byte) 0xB2, 0x12, (byte) 0xD5, (byte) 0xB2, 0x44, 0x21, (byte) 0xC3, (byte) 0xC3 };

    /**
     * Constructor to construct the class.
     *
     * @param context
     *            The current context where the class is used.
     */
    public FileEncrypterDecrypter(Context context) {

        standardDevicePreferences = new StandardDevicePreferences(context);

        // The AES key is stored Base64-encoded in the device preferences.
        byte[] rawKey = Base64.decode(standardDevicePreferences.getInternalStorageEncryptionKey(), Base64.DEFAULT);
        // AES accepts only 16, 24 or 32 key bytes. Any other decoded length fails later at cipher
        // init inside encrypt() or decrypt().
        SecretKey key = new SecretKeySpec(rawKey, 0, rawKey.length, "AES");

        try {
            mSecretKey = key;
            mParamSpec = new IvParameterSpec(iv);
        } catch (Exception e) {
            Log.e("Encryption init Error:",e.getMessage());
        }
    }

    /**
     * Method to encrypt a file.
     *
     * @param in
     *            The file path to be encrypted.
     * @param out
     *            The file path for the encrypted file.
     * @return false when encryption failed.
     */
    public boolean encrypt(String in, String out) {
        // Encrypt the file.
        InputStream is = null;
        OutputStream os = null;
        CipherOutputStream cos = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);

            // A new cipher is created on each call, so encrypt and decrypt share no cipher state.
            mEcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mEcipher.init(Cipher.ENCRYPT_MODE, mSecretKey, mParamSpec);

            // Bytes written to os will be encrypted and written to out.
            cos = new CipherOutputStream(os, mEcipher);
            // The buffer is 1048576 bytes (1024 * 1024), i.e. 1 MiB per read.
            byte[] b = new byte[1048576];
            int i;
            // read() returns -1 only at end of stream, so a zero-length read just loops again.
            while ((i = is.read(b)) >= 0)
                cos.write(b, 0, i);
            return true;

        } catch (Exception e) {
            // Failures are logged and returned as false. The output file may be left empty or
            // partial.
            Log.e("Encryption Error:",e.getMessage());
            return false;
        }
        finally{
            if (is != null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closing the cipher stream writes the final block and closes os.
            if (cos != null)
            {
                try {
                    cos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (os != null)
            {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Method to decrypt a file.
     *
     * @param in
     *            The file path to be decrypted.
     * @param out
     *            The file path for the decrypted file.
     * @return false when decryption failed.
     */
    public boolean decrypt(String in, String out){

        InputStream is = null;
        CipherInputStream cis = null;
        OutputStream os = null;

        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);

            // Decryption uses the same key and parameters as encrypt(), so a file only decrypts
            // with the key stored when it was written.
            mDcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mDcipher.init(Cipher.DECRYPT_MODE, mSecretKey, mParamSpec);

            // Bytes read from cis will be decrypted and written to out.
            cis = new CipherInputStream(is,mDcipher);
            byte[] b = new byte[1048576];
            int i;
            while ((i = cis.read(b)) >= 0) {
                os.write(b, 0, i);
            }
            return true;

        } catch (Exception e) {
            System.out.println("Decryption Error:"+e.getMessage());
            return false;
        }
        finally{
            // Closing the cipher stream also closes is; the later is.close() on a closed file
            // stream does nothing.
            if (cis != null)
            {
                try {
                    cis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // os is not wrapped by the cipher stream, so it has to be closed on its own.
            if (os != null)
            {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
