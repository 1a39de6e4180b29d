// Stand-in for com.tozny.crypto.android.AesCbcWithIntegrity (not served here). Real crypto with the
// JCE: AES-128/CBC/PKCS5Padding for confidentiality and HmacSHA256 over IV and cipher text for
// integrity; keys are random or derived from a password with PBKDF2. Strings are Base64 (no wrap):
// keys as "confidentialityKey:integrityKey", cipher texts as "iv:mac:cipherText".
package com.tozny.crypto.android;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcWithIntegrity {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CIPHER = "AES";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int HMAC_KEY_LENGTH_BITS = 256;
    private static final int IV_LENGTH_BYTES = 16;
    private static final int PBE_ITERATION_COUNT = 10000;
    private static final int PBE_SALT_LENGTH_BITS = AES_KEY_LENGTH_BITS;
    private static final int BASE64_FLAGS = Base64.NO_WRAP;
    private static final String UTF8 = "UTF-8";

    private static final SecureRandom sRandom = new SecureRandom();

    private AesCbcWithIntegrity() {
    }

    // ---- keys ----

    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator keyGen = KeyGenerator.getInstance(CIPHER);
        keyGen.init(AES_KEY_LENGTH_BITS, sRandom);
        SecretKey confidentialityKey = keyGen.generateKey();
        byte[] integrityKeyBytes = randomBytes(HMAC_KEY_LENGTH_BITS / 8);
        return new SecretKeys(confidentialityKey, new SecretKeySpec(integrityKeyBytes, HMAC_ALGORITHM));
    }

    /**
     * Both keys come from one PBKDF2 output: its first bytes are the AES key, the rest the HMAC
     * key. The same password and salt always give the same keys.
     */
    public static SecretKeys generateKeyFromPassword(String password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBE_ITERATION_COUNT,
                AES_KEY_LENGTH_BITS + HMAC_KEY_LENGTH_BITS);
        byte[] keyBytes = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(keySpec).getEncoded();
        byte[] confidentialityKeyBytes = Arrays.copyOfRange(keyBytes, 0, AES_KEY_LENGTH_BITS / 8);
        byte[] integrityKeyBytes = Arrays.copyOfRange(keyBytes, AES_KEY_LENGTH_BITS / 8,
                (AES_KEY_LENGTH_BITS + HMAC_KEY_LENGTH_BITS) / 8);
        return new SecretKeys(new SecretKeySpec(confidentialityKeyBytes, CIPHER),
                new SecretKeySpec(integrityKeyBytes, HMAC_ALGORITHM));
    }

    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        return generateKeyFromPassword(password, Base64.decode(salt, BASE64_FLAGS));
    }

    public static String keyString(SecretKeys keys) {
        return keys.toString();
    }

    /**
     * Reads keys written by keyString.
     */
    public static SecretKeys keys(String keysStr) throws java.security.InvalidKeyException {
        String[] parts = keysStr.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Cannot parse aesKey:hmacKey");
        }
        byte[] confidentialityKey = Base64.decode(parts[0], BASE64_FLAGS);
        if (confidentialityKey.length != AES_KEY_LENGTH_BITS / 8) {
            throw new java.security.InvalidKeyException("Base64 decoded key is not " + AES_KEY_LENGTH_BITS + " bits");
        }
        byte[] integrityKey = Base64.decode(parts[1], BASE64_FLAGS);
        if (integrityKey.length != HMAC_KEY_LENGTH_BITS / 8) {
            throw new java.security.InvalidKeyException("Base64 decoded key is not " + HMAC_KEY_LENGTH_BITS + " bits");
        }
        return new SecretKeys(new SecretKeySpec(confidentialityKey, 0, confidentialityKey.length, CIPHER),
                new SecretKeySpec(integrityKey, HMAC_ALGORITHM));
    }

    public static byte[] generateSalt() throws GeneralSecurityException {
        return randomBytes(PBE_SALT_LENGTH_BITS / 8);
    }

    public static String saltString(byte[] salt) {
        return Base64.encodeToString(salt, BASE64_FLAGS);
    }

    /**
     * Draws straight from one shared SecureRandom. The library applies its Android PRNG fixes
     * before it makes keys, salts and IVs, and this stub does not.
     */
    private static byte[] randomBytes(int length) {
        byte[] b = new byte[length];
        sRandom.nextBytes(b);
        return b;
    }

    // ---- encryption ----

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        return encrypt(plaintext.getBytes(UTF8), secretKeys);
    }

    public static CipherTextIvMac encrypt(byte[] plaintext, SecretKeys secretKeys) throws GeneralSecurityException {
        byte[] iv = randomBytes(IV_LENGTH_BYTES);
        Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(iv));
        byte[] cipherText = aesCipher.doFinal(plaintext);
        byte[] mac = generateMac(CipherTextIvMac.ivCipherConcat(iv, cipherText), secretKeys.getIntegrityKey());
        return new CipherTextIvMac(cipherText, iv, mac);
    }

    /**
     * Checks the MAC first (in constant time) and refuses to decrypt on a mismatch.
     */
    public static byte[] decrypt(CipherTextIvMac civ, SecretKeys secretKeys) throws GeneralSecurityException {
        byte[] ivCipherConcat = CipherTextIvMac.ivCipherConcat(civ.getIv(), civ.getCipherText());
        byte[] computedMac = generateMac(ivCipherConcat, secretKeys.getIntegrityKey());
        if (!MessageDigest.isEqual(computedMac, civ.getMac())) {
            throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
        }
        Cipher aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        aesCipher.init(Cipher.DECRYPT_MODE, secretKeys.getConfidentialityKey(), new IvParameterSpec(civ.getIv()));
        return aesCipher.doFinal(civ.getCipherText());
    }

    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        return new String(decrypt(civ, secretKeys), UTF8);
    }

    private static byte[] generateMac(byte[] byteCipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac sha256Hmac = Mac.getInstance(HMAC_ALGORITHM);
        sha256Hmac.init(integrityKey);
        return sha256Hmac.doFinal(byteCipherText);
    }

    /**
     * The AES key and the HMAC key.
     */
    public static class SecretKeys {
        private final SecretKey mConfidentialityKey;
        private final SecretKey mIntegrityKey;

        public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            mConfidentialityKey = confidentialityKey;
            mIntegrityKey = integrityKey;
        }

        public SecretKey getConfidentialityKey() {
            return mConfidentialityKey;
        }

        public SecretKey getIntegrityKey() {
            return mIntegrityKey;
        }

        @Override
        public String toString() {
            return Base64.encodeToString(mConfidentialityKey.getEncoded(), BASE64_FLAGS) + ":"
                    + Base64.encodeToString(mIntegrityKey.getEncoded(), BASE64_FLAGS);
        }
    }

    /**
     * Cipher text with its IV and MAC.
     */
    public static class CipherTextIvMac {
        private final byte[] mCipherText;
        private final byte[] mIv;
        private final byte[] mMac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            mCipherText = cipherText.clone();
            mIv = iv.clone();
            mMac = mac.clone();
        }

        /**
         * Reads the "iv:mac:cipherText" form written by toString.
         */
        public CipherTextIvMac(String base64IvAndCiphertext) {
            String[] parts = base64IvAndCiphertext.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            mIv = Base64.decode(parts[0], BASE64_FLAGS);
            mMac = Base64.decode(parts[1], BASE64_FLAGS);
            mCipherText = Base64.decode(parts[2], BASE64_FLAGS);
        }

        public byte[] getCipherText() {
            return mCipherText;
        }

        public byte[] getIv() {
            return mIv;
        }

        public byte[] getMac() {
            return mMac;
        }

        static byte[] ivCipherConcat(byte[] iv, byte[] cipherText) {
            byte[] combined = new byte[iv.length + cipherText.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
            return combined;
        }

        @Override
        public String toString() {
            return Base64.encodeToString(mIv, BASE64_FLAGS) + ":"
                    + Base64.encodeToString(mMac, BASE64_FLAGS) + ":"
                    + Base64.encodeToString(mCipherText, BASE64_FLAGS);
        }
    }
}
