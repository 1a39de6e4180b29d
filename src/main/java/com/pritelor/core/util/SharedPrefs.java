/*
 * Stores typed values as strings in one SharedPreferences domain, optionally encrypting each one.
 * Typed getters go through raw, which decodes the stored string, then parse it and return the
 * caller's default when the key is missing or the value cannot be decrypted or parsed. Typed
 * putters turn values into strings and pass them to put(String, String), which encodes and then
 * writes or removes the key. All encrypting instances share one static AES key, which each
 * encrypting instance loads in its constructor before any read or write.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Typed access to one domain of android SharedPreferences. Every value is kept as a string; with
 * encryption on, the string is AES-encrypted with a key generated once per installation.
 * Putting null removes the key.
 */
public class SharedPrefs {
    private static final String TAG = "eb.SharedPrefs";
    private static final String KEYS_FILE = "eb_shared_prefs_keys";
    private static final String KEY_NAME = "aes_key";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Shared by the whole process and set once by loadKey; it stays null if loading or generating
     * the key fails.
     */
    private static SecretKey sKey;

    private final SharedPreferences mPrefs;
    private final boolean mEncrypt;

    public SharedPrefs(@NonNull Context context, @NonNull String domain, boolean encrypt) {
        mPrefs = context.getSharedPreferences(domain, Context.MODE_PRIVATE);
        mEncrypt = encrypt;
        if (encrypt) {
            loadKey(context);
        }
    }

    /**
     * Synchronized on the class so that concurrent constructors create and store only one key. The
     * first call generates a 128-bit key and saves it as Base64 in a separate preferences file,
     * and later calls and later processes read it back; commit writes it before returning, unlike
     * the apply calls used elsewhere.
     */
    private static synchronized void loadKey(@NonNull Context context) {
        if (sKey == null) {
            SharedPreferences keys = context.getSharedPreferences(KEYS_FILE, Context.MODE_PRIVATE);
            String stored = keys.getString(KEY_NAME, null);
            try {
                if (stored == null) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(128);
                    sKey = generator.generateKey();
                    keys.edit().putString(KEY_NAME, Base64.encodeToString(sKey.getEncoded(), Base64.NO_WRAP)).commit();
                } else {
                    sKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
                }
            } catch (Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
    }

    @Nullable
    private String encode(@NonNull String value) {
        if (!mEncrypt) {
            return value;
        }
        try {
            // A fresh random 16-byte IV for each write makes two encryptions of the same value
            // differ; it is kept in front of the ciphertext so decode can recover it.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // The stored layout is the IV followed by the ciphertext, e.g. a 5-byte value pads to
            // 16 cipher bytes, giving 32 bytes before Base64.
            byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
            // Returning null makes put remove the key instead of storing anything.
            return null;
        }
    }

    @Nullable
    private String decode(@Nullable String stored) {
        if (stored == null || !mEncrypt) {
            return stored;
        }
        try {
            byte[] all = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // Takes the IV from the first 16 bytes and decrypts the rest; text not in that layout,
            // such as a value written with encryption off, fails here and reads as null.
            cipher.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), UTF8);
        } catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
            return null;
        }
    }

    @Nullable
    private String raw(@NonNull String key) {
        try {
            // getString throws ClassCastException when the key holds a non-string value written
            // into the same domain by other code; such a value reads as missing.
            return decode(mPrefs.getString(key, null));
        } catch (ClassCastException ex) {
            Log.e(TAG, Log.currentMethodName() + " " + key, ex);
            return null;
        }
    }

    /**
     * Looks at the stored key only, so it is true even when the value would fail to decode.
     */
    public boolean contains(@NonNull String key) {
        return mPrefs.contains(key);
    }

    @Nullable
    public String get(@NonNull String key, @Nullable String def) {
        String value = raw(key);
        return value == null ? def : value;
    }

    public boolean get(@NonNull String key, boolean def) {
        String value = raw(key);
        // Boolean.parseBoolean gives false for any text other than "true" in any case.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public int get(@NonNull String key, int def) {
        String value = raw(key);
        return value == null ? def : StringUtil.intValue(value, def);
    }

    public long get(@NonNull String key, long def) {
        String value = raw(key);
        try {
            // Text that is not a whole number, such as "1.5", falls back to def.
            return value == null ? def : Long.parseLong(value);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public double get(@NonNull String key, double def) {
        String value = raw(key);
        return value == null ? def : StringUtil.doubleValue(value, def);
    }

    @Nullable
    public String[] getStringArray(@NonNull String key, @Nullable String[] def) {
        String value = raw(key);
        if (value != null) {
            try {
                JSONArray jsa = new JSONArray(value);
                String[] result = new String[jsa.length()];
                for (int i = 0; i < result.length; i++) {
                    // JSON nulls come back as null entries, matching how put stores null items.
                    result[i] = jsa.isNull(i) ? null : jsa.getString(i);
                }
                return result;
            } catch (Exception ex) {
                Log.e(TAG, Log.currentMethodName() + " " + key, ex);
            }
        }
        return def;
    }

    public void put(@NonNull String key, @Nullable String value) {
        // A null value, or a failed encode, removes the key.
        String stored = value == null ? null : encode(value);
        if (stored == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, stored).apply();
        }
    }

    public void put(@NonNull String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public void put(@NonNull String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(@NonNull String key, long value) {
        put(key, Long.toString(value));
    }

    public void put(@NonNull String key, double value) {
        put(key, Double.toString(value));
    }

    public void put(@NonNull String key, @Nullable String[] value) {
        if (value == null) {
            put(key, (String) null);
        } else {
            JSONArray jsa = new JSONArray();
            for (String item : value) {
                // Null items are stored as JSON null so that getStringArray returns them as null
                // rather than the text "null".
                jsa.put(item == null ? JSONObject.NULL : item);
            }
            put(key, jsa.toString());
        }
    }

    public void remove(@NonNull String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }
}
