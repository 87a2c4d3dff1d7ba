/*
 * Encrypts and decrypts files and strings with AES in CBC mode, using a key derived by
 * password-based derivation from a fixed password and a random salt for each output. Every output
 * is the 20-byte salt followed by the ciphertext, and decrypt reads it back in that order. The two
 * private stream methods must therefore agree on salt length, password, iteration count, key size
 * and IV. The file methods write a sibling file with a new suffix, and the string methods carry
 * the bytes as single-line Base64. The public methods print errors and never throw.
 */
package com.garsabex.macarthurstudybible.helpers;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoHelper {
    /**
     * This is the length of the salt written ahead of every ciphertext; changing it makes existing
     * encrypted data unreadable.
     */
    private static int SALT_LENGTH = 20;
    /**
     * A fixed 16-byte IV, the AES block size, shared by both directions, so only the salt varies
     * between outputs.
     */
    private static byte[] IV = new byte[]{
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10
    };
    /**
     * HASH_ALGORITHM derives key bytes from these password characters, and those bytes then key
     * the CIPHER_ALGORITHM cipher.
     */
    private static String AES_PASSWORD = "YOUR_AES_PASSWORD",
            CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding",
            HASH_ALGORITHM = "PBEWITHSHA-1AND256BITAES-CBC-BC";

    /**
     * Writes the encrypted copy to path + ".and" and leaves the original in place; e.g. notes.txt
     * produces notes.txt.and.
     */
    public static void encryptFile(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            FileOutputStream fos = new FileOutputStream(path + ".and");

            encrypt(fis, fos);

            fis.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the plaintext to path + ".decrypt", so "notes.txt.and" decrypts to
     * "notes.txt.and.decrypt".
     */
    public static void decryptFile(String path) {
        try {
            FileInputStream fis = new FileInputStream(path);
            FileOutputStream fos = new FileOutputStream(path + ".decrypt");

            decrypt(fis, fos);

            fos.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the UTF-8 bytes, then Base64-encodes the salt and ciphertext with NO_WRAP, so the
     * result has no line breaks; a null input lands in the catch block.
     */
    public static String encryptString(String in) {
        String out = "";

        try {
            ByteArrayOutputStream encryptOS = new ByteArrayOutputStream();

            encrypt(new ByteArrayInputStream(in.getBytes("UTF-8")), encryptOS);

            out = Base64.encodeToString(encryptOS.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Reverses encryptString, doing Base64 decode, then decrypt, then UTF-8 decode.
     */
    public static String decryptString(String in) {
        String out = "";

        try {
            byte[] decode = Base64.decode(in, Base64.NO_WRAP);

            ByteArrayInputStream decryptIS = new ByteArrayInputStream(decode);
            ByteArrayOutputStream decryptOS = new ByteArrayOutputStream();

            decrypt(decryptIS, decryptOS);

            out = new String(decryptOS.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return out;
    }

    /**
     * Reads the salt from the start of the input, then decrypts the rest into the output.
     */
    private static void decrypt(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] salt = new byte[SALT_LENGTH];
            // These bytes are the salt that encrypt wrote first; the key is rebuilt from them with
            // the same 1024 iterations and 256-bit length.
            is.read(salt);

            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(HASH_ALGORITHM);
            KeySpec keySpec = new PBEKeySpec(AES_PASSWORD.toCharArray(), salt, 1024, 256);
            SecretKey secretKeyTmp = secretKeyFactory.generateSecret(keySpec);
            SecretKey secretKey = new SecretKeySpec(secretKeyTmp.getEncoded(), HASH_ALGORITHM);

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV));

            CipherOutputStream cos = new CipherOutputStream(os, cipher);

            int decByte;
            while ((decByte = is.read()) != -1) {
                cos.write(decByte);
            }

            // Closing the cipher stream runs the final cipher step, which writes the last block,
            // and it also closes os.
            cos.close();
        } catch (Exception e) {
            // IOExceptions from reading or writing reach the caller; cryptographic failures, such
            // as an unavailable algorithm, are only printed.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the salt to the output, followed by the encrypted input.
     */
    private static void encrypt(InputStream is, OutputStream os) {
        try {
            // A fresh random salt on each call gives each output its own key, even for identical
            // input.
            SecureRandom r = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            r.nextBytes(salt);

            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(HASH_ALGORITHM);
            KeySpec keySpec = new PBEKeySpec(AES_PASSWORD.toCharArray(), salt, 1024, 256);
            SecretKey secretKeyTmp = secretKeyFactory.generateSecret(keySpec);
            SecretKey secretKey = new SecretKeySpec(secretKeyTmp.getEncoded(), HASH_ALGORITHM);

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV));

            // The salt goes out unencrypted before the cipher stream is attached, because decrypt
            // needs it to rebuild the key.
            os.write(salt);
            CipherOutputStream cos = new CipherOutputStream(os, cipher);

            int encByte;
            while ((encByte = is.read()) != -1) {
                cos.write(encByte);
            }

            // Close writes the final padded block; without it the output would lack the last
            // ciphertext block.
            cos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
