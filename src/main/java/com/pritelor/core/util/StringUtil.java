/*
 * Static string helpers: null- and empty-aware comparison, URL checks and percent-coding, hex,
 * hashing and HMAC, loose conversion of JSON, text and numbers, byte-size formatting, and a
 * template engine. The engine, inject, copies a template and replaces each {:path:} tag with a
 * value found among an ordered array of objects, authorities, the shared AttendeeStatus or KV
 * settings, optionally URL-encoding each substituted value. isKvKey, authorityForDotParts,
 * objectPropertyForKey and stringPropertyForKey resolve single tags for it, and the short inject
 * overloads wrap one object into that array.
 */
package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.Authority;
import com.pritelor.core.model.AttendeeStatus;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.service.FacebookService;
import com.pritelor.core.service.JanrainService;
import com.pritelor.core.service.LinkedInService;
import com.pritelor.core.service.MicrosoftLiveService;
import com.tozny.crypto.android.AesCbcWithIntegrity;
import com.selbero.azimov.pojo.Nav;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

public final class StringUtil {
    private static final String TAG = "eb.StringUtil";
    private static final String HEX = "0123456789abcdef";

    public static final String INJECT_TAG_START = "{:";
    public static final String INJECT_TAG_STOP = ":}";
    /**
     * Prefixes of tags that read authority or user data; hasSecureInjections looks for exactly
     * these.
     */
    public static final String INJECT_AUTH_TAG_START = INJECT_TAG_START + "auth.";
    public static final String INJECT_USER_TAG_START = INJECT_TAG_START + "user.";
    /**
     * Start and stop markers are both two characters long, so this one length is used to skip past
     * either marker.
     */
    public static final int INJECT_TOKEN_LENGTH = INJECT_TAG_START.length();

    /**
     * Prefixes that isEventbaseImageProxyUrl compares against with startsWith.
     */
    private static final String[] IMAGE_PROXY_URLS = new String[] {
            "http://media-relay.example/proxy/image",
            "http://img-relay.example"
    };
    /**
     * Indexed by how many times unitStringFromBytes divided by 1024; index 0 means plain bytes and
     * has no unit letter.
     */
    private static final String[] BYTE_UNITS = new String[] {"", "k", "M", "G", "T", "P", "E", "Z", "Y"};
    /**
     * Created on first use by unitStringFromBytes and reused afterwards, with the default locale's
     * number format and at most two fraction digits.
     */
    private static NumberFormat BYTE_FORMATTER = null;

    public static final String YES = "yes";
    public static final String NO = "no";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String EOL = "\n";
    public static final String SPACE = " ";
    public static final String TAB = "\t";

    public static final String STAR = "*";
    public static final String PLUS = "+";
    public static final String COMMA = ",";
    public static final String COMMA_ = ", ";
    public static final String SEMICOLON_ = "; ";
    public static final String DOT = ".";
    public static final String SLASH = "/";
    /**
     * Regex-escaped forms for String.split, which treats its argument as a regular expression; an
     * unescaped dot would match any character, and an unescaped bar would match the empty string.
     */
    public static final String SLASHDOT = "\\.";
    public static final String BAR = "|";
    public static final String SLASHBAR = "\\|";
    public static final String LT = "<";
    public static final String GT = ">";
    public static final String AMP = "&";
    public static final String POUND = "#";
    public static final String QUESTION_MARK = "?";
    public static final String DASH = "-";
    public static final String UNDERSCORE = "_";
    public static final String COLON = ":";
    public static final String EQUALS = "=";
    public static final String COLON_ = COLON + SPACE;
    public static final String TRIPLE_COLON = COLON + COLON + COLON;
    public static final String EMPTY = "";

    public static final int NOT_FOUND = -1;

    public static final String UTF_8 = "UTF-8";

    public static final String HMAC_SHA_256 = "HmacSHA256";


    /**
     * Shared instances returned by several helpers in place of new empty containers.
     */
    public static final String[] EMPTY_ARRAY = new String[0];
    public static final HashMap<String, String[]> EMPTY_ARRAY_MAP = new HashMap<String, String[]>();
    public static final HashMap<String, String> EMPTY_MAP = new HashMap<String, String>();
    public static final HashSet<String> EMPTY_SET = new HashSet<String>();

    /**
     * Key prefixes that mark a name as a KV setting key; see isKvKey.
     */
    private static final String[] KV_PREFIXES = new String[] {
            "SEMANTICS_", "INFO_", "API_", "AUTH_"
    };

    /**
     * Null and empty count as the same value: null against "" gives true, null against "a" gives
     * false, and otherwise String.equals decides.
     */
    public static boolean nullOrEmptyEquals(@Nullable String one, @Nullable String two) {
        return (one == null || one.length() == 0)? ((two == null || two.length() == 0)? true : false) : one.equals(two);
    }

    public static boolean nullOrEmptyEqualsIgnoreCase(@Nullable String one, @Nullable String two) {
        return (one == null || one.length() == 0)? ((two == null || two.length() == 0)? true : false) : one.equalsIgnoreCase(two);
    }

    /**
     * Null and zero-length arrays compare equal to each other; otherwise both arrays need the same
     * length and element-wise equal entries, checked by Arrays.equals.
     */
    public static boolean nullOrEmptyEquals(@Nullable String[] one, @Nullable String[] two) {
        if(one == null || one.length == 0) {
            return (two == null || two.length == 0)? true : false;
        } else if(two != null && two.length > 0 && one.length == two.length) {
            return Arrays.equals(one, two);
        } else {
            return false;
        }
    }

    /**
     * Turns empty into null, so callers need only a null check.
     */
    public static String nullEmpty(@Nullable String string) {
        return (string == null || string.length() == 0) ? null : string;
    }

    /**
     * Only looks for "://" anywhere in the string; nothing else about the URL is checked.
     */
    public static boolean isScheme(@Nullable String url) {
        return url != null && url.contains("://");
    }

    public static boolean isHttp(@Nullable String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Returns null instead of throwing when the input is null or java.net.URL rejects it, logging
     * the exception.
     */
    @Nullable
    public static URL validUrl(@Nullable String urlString) {
        try {
            if(urlString != null) {
                return new URL(urlString);
            }
        } catch(Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }

        return null;
    }

    public static boolean isEventbaseImageProxyUrl(@Nullable String url) {
        if(url != null) {
            for(String proxUrl : IMAGE_PROXY_URLS) {
                if(url.startsWith(proxUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isValidUrl(@Nullable String url) {
        return url != null && url.length() > 8;
    }

    @Nullable
    public static String validHttpUrl(@Nullable String url) {
        return url != null && url.length() > 8 && isHttp(url)? url : null;
    }

    @Nullable
    public static String validHttpUrlOrKey(@Nullable String urlOrKey) {
        return urlOrKey != null && urlOrKey.length() > (isHttp(urlOrKey)? 8 : 0) ? urlOrKey : null;
    }

    @Nullable
    public static String validDeepLinkUrl(@Nullable String urlOrKey) {
        return urlOrKey != null && (urlOrKey.startsWith(SLASH) || urlOrKey.length() > 8 && isScheme(urlOrKey))? urlOrKey : null;
    }

    @Nullable
    public static String utf8(@Nullable byte[] bytes) {
        if(bytes != null) {
            try {
                return new String(bytes, UTF_8);
            } catch(UnsupportedEncodingException uee) {
                Log.e(TAG, Log.currentMethodName(), uee);
            }
        }
        return null;
    }

    @Nullable
    public static String urlDecode(@Nullable String toDecode) {
        if(toDecode != null) {
            try {
                return URLDecoder.decode(toDecode, UTF_8);
            } catch(UnsupportedEncodingException uee) {
                Log.e(TAG, Log.currentMethodName(), uee);
            }
        }
        return null;
    }

    /**
     * URLEncoder produces form encoding with '+' for spaces; swapping '+' for %20 gives path-style
     * encoding. A literal plus has already become %2B, so only spaces are affected.
     */
    @Nullable
    public static String urlEncode(@Nullable String toEncode) {
        if(toEncode != null) {
            try {
                return URLEncoder.encode(toEncode, UTF_8).replace(PLUS, "%20");
            } catch(UnsupportedEncodingException uee) {
                Log.e(TAG, Log.currentMethodName(), uee);
            }
        }
        return null;
    }

    /**
     * Needs at least one hex digit of either case, so the empty string is not hex.
     */
    public static boolean isHex(@Nullable String hex) {
        return hex != null && hex.matches("[0-9A-Fa-f]+");
    }

    /**
     * Each byte becomes two lowercase digits, high nybble first, looked up in HEX; byte -1 (0xFF)
     * becomes "ff". Null or empty input gives null rather than an empty string.
     */
    @Nullable
    public static String hex(@Nullable byte[] data) {
        int n = 0;

        final int b = data == null ? 0 : data.length;
        byte[] v = new byte[b * 2];

        for(int i = 0; i < b; i++) {
            // Masking after the shift removes sign extension, so negative bytes still index 0 to
            // 15.
            int highNybble = (data[i] >> 4) & 0x0F;
            int lowNybble = data[i] & 0x0F;
            v[n++] = (byte)HEX.charAt(highNybble);
            v[n++] = (byte)HEX.charAt(lowNybble);
        }

        return (v.length == 0) ? null : new String(v);
    }


    /**
     * Reads two characters per byte, so a trailing odd character is dropped. Each pair is parsed
     * base 16 and narrowed with byteValue, so "ff" becomes -1, and a non-hex pair throws
     * NumberFormatException.
     */
    @Nullable
    public static byte[] bytesFromHex(@Nullable String hex) {
        if(hex != null) {
            byte[] bytes = new byte[hex.length() / 2];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = Integer.valueOf(hex.substring(i * 2, (i * 2) + 2), 16).
                        byteValue();
            }
            return bytes;
        }
        return null;
    }

    /**
     * Random version-4 UUID in its standard dashed text form.
     */
    @NonNull
    public static String uuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Uses a salt string from the AES helper library as the identifier; if generating it throws,
     * it falls back to uuid(), so a value is always returned.
     */
    @NonNull
    public static String secureUuid() {
        try {
            byte[] salt = AesCbcWithIntegrity.generateSalt();
            return AesCbcWithIntegrity.saltString(salt);
        } catch (Exception ex) {
            Log.wtf(TAG, Log.currentMethodName(), ex);
            return uuid();
        }
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the result is the 32-character
     * lowercase hex of the MD5 digest of the string's default-charset bytes, or null if MD5 is
     * unavailable.
     */
    @Nullable
    public static String md5(@Nullable String value) {
        String s = value;
        if(value != null && value.length() != 0) {
            try {
                // Create MD5 Hash
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(value.getBytes());
                byte messageDigest[] = digest.digest();
                s = hex(messageDigest);
            } catch(NoSuchAlgorithmException nsae) {
                Log.e(TAG, Log.currentMethodName(), nsae);
                s = null;
            }
        }
        return s;
    }

    /**
     * Any null argument gives null. The key bytes seed a SecretKeySpec for the requested Mac
     * algorithm, such as HMAC_SHA_256, and the digest is hex-encoded; an unknown algorithm or a
     * rejected key propagates as an exception.
     */
    @Nullable
    public static String hmac(@Nullable final String key, @Nullable final String data,
            @Nullable final String algorithm) throws Exception {
        if(key == null || data == null || algorithm == null) {
            return null;
        }
        final Mac hmac = Mac.getInstance(algorithm);
        hmac.init(new SecretKeySpec(key.getBytes(), hmac.getAlgorithm()));
        return hex(hmac.doFinal(data.getBytes()));
    }

    /**
     * Each character is drawn uniformly from the 58 code points 'A' through 'z'; a zero or
     * negative length gives an empty string.
     */
    public static String randomReadableString(int length) {
        Random rand = new Random();
        StringBuilder result = new StringBuilder();
        // Characters from 'A' through 'z'
        int codePointCount = 'z' - 'A' + 1;

        for(int i = 0; i < length; i++) {
            result.append((char)('A' + rand.nextInt(codePointCount)));
        }

        return result.toString();
    }

    /**
     * Empty parts count as absent: ("Ann", "") gives "Ann" and ("", "Lee") gives "Lee"; when the
     * first part is missing, last is returned as it is, null or empty.
     */
    @Nullable
    public static String formatName(@Nullable String first, @Nullable String last) {
        if(first == null || first.length() == 0) {
            first = last;
        } else if(last != null && last.length() != 0) {
            first = first + SPACE + last;
        }
        return first;
    }

    /**
     * Parses JSON array text first; any parse failure falls back to splitting on commas without
     * trimming, so "a, b" gives "a" and " b". Null or empty input gives a new empty array.
     */
    @NonNull
    public static String[] arrayValue(@Nullable String value) {
        String[] values;
        if(value == null || value.length() == 0) {
            values = new String[0];
        } else {
            try {
                JSONArray array = new JSONArray(value);
                int count = array.length();
                values = new String[count];
                for (int i = 0; i < count; i++) {
                    values[i] = array.getString(i);
                }
            } catch (Exception ex) {
                // Not JSON, fall back to a comma separated list
                values = value.split(COMMA);
            }
        }
        return values;
    }

    /**
     * Entries are read through JsonUtil.nullString; a null array, or any exception while reading,
     * yields the shared EMPTY_ARRAY.
     */
    @NonNull
    public static String[] arrayValue(@Nullable JSONArray array) {
        String[] values;
        try {
            if(array != null) {
                int count = array.length();
                values = new String[count];
                for (int i = 0; i < count; i++) {
                    values[i] = JsonUtil.nullString(array, i);
                }
            } else {
                values = EMPTY_ARRAY;
            }
        } catch(Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
            values = EMPTY_ARRAY;
        }
        return values;
    }

    /**
     * Dispatches on the runtime type; any other non-null object becomes a one-element array
     * holding its toString.
     */
    @NonNull
    public static String[] arrayValue(@Nullable Object object) {
        if(object instanceof JSONArray) {
            return arrayValue((JSONArray)object);
        } else if(object instanceof String) {
            return arrayValue((String)object);
        } else if(object == null){
            return EMPTY_ARRAY;
        } else{
            return new String[] {object.toString()};
        }
    }

    /**
     * Booleans are used directly and numbers are true when their int value is positive. Other
     * values are tried as integers first, then as yes, true, no or false in any case: "2" is true,
     * "0" false, "Yes" true, and "maybe" falls to def. A Number's fraction is dropped, so 0.5
     * counts as false.
     */
    public static boolean booleanValue(@Nullable Object obj, boolean def) {
        if(obj != null) {
            if(obj instanceof Boolean) {
                return (Boolean) obj;
            } else if(obj instanceof Number) {
                return ((Number) obj).intValue() > 0;
            } else {
                String value = obj.toString();
                try {
                    return Integer.parseInt(value) > 0;
                } catch (NumberFormatException ex) {
                    if (YES.equalsIgnoreCase(value) || TRUE.equalsIgnoreCase(value)) {
                        return true;
                    } else if (NO.equalsIgnoreCase(value) || FALSE.equalsIgnoreCase(value)) {
                        return false;
                    }
                }
            }
        }
        return def;
    }

    /**
     * Numbers convert directly; anything else goes through Double.parseDouble of its text, and
     * null or unparsable input returns def.
     */
    public static double doubleValue(@Nullable Object obj, double def) {
        try {
            if (obj != null) {
                if (obj instanceof Number) {
                    return ((Number) obj).doubleValue();
                } else {
                    return Double.parseDouble(obj.toString());
                }
            }
        } catch(Exception ex) { }
        return def;
    }

    /**
     * Numbers are truncated with intValue; text must be a plain integer for Integer.parseInt, so
     * "3.5" returns def.
     */
    public static int intValue(@Nullable Object obj, int def) {
        try {
            if (obj != null) {
                if (obj instanceof Number) {
                    return ((Number) obj).intValue();
                } else {
                    return Integer.parseInt(obj.toString());
                }
            }
        } catch(Exception ex) { }
        return def;
    }

    @NonNull
    public static HashMap<String, String> mapValue(@NonNull String key, @NonNull String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        return map;
    }

    /**
     * A null array yields the shared EMPTY_SET; duplicate entries collapse into one element.
     */
    @NonNull
    public static HashSet<String> setValue(@Nullable String[] array) {
        HashSet<String> set = null;
        try {
            if(array != null) {
                int count = array.length;
                set = new HashSet<String>(count);
                for (int i = 0; i < count; i++) {
                    set.add(array[i]);
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }

        return set == null ? EMPTY_SET : set;
    }

    /**
     * Entries are read through JsonUtil.nullString; a null array, or any exception while reading,
     * yields the shared EMPTY_SET.
     */
    @NonNull
    public static HashSet<String> setValue(@Nullable JSONArray array) {
        HashSet<String> set = null;
        try {
            if(array != null) {
                int count = array.length();
                set = new HashSet<String>(count);
                for (int i = 0; i < count; i++) {
                    set.add(JsonUtil.nullString(array, i));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }

        return set == null ? EMPTY_SET : set;
    }

    public static String stringValue(@Nullable Object obj, @Nullable String def) {
        return obj != null? obj.toString() : def;
    }

    @Nullable
    public static String first(@Nullable String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    public static boolean contains(@Nullable String[] values, @Nullable String value) {
        if(values != null && value != null) {
            for (String test : values) {
                if (value.equals(test)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike formatName, only null counts as missing, so ("", "Lee") gives " Lee".
     */
    @Nullable
    public static String properName(@Nullable String first, @Nullable String last) {
        if(first == null){
            first = last;
        } else if(last != null) {
            first = first + SPACE + last;
        }
        return first;
    }

    /**
     * Returns the tail from the last slash, keeping that slash; a trailing slash is skipped by
     * searching again before it. "a/b/c" gives "/c", "a/b/" gives "/b/", and a string with no
     * slash gives null.
     */
    @Nullable
    public static String lastPathComponent(@Nullable String urlString) {
        int pos = urlString == null ? StringUtil.NOT_FOUND : urlString.lastIndexOf(SLASH);
        if(urlString != null && pos == urlString.length() - 1) {
            pos = urlString.lastIndexOf(SLASH, urlString.length() - 2);
        }
        return pos != StringUtil.NOT_FOUND ? urlString.substring(pos) : null;
    }

    /**
     * Divides by 1024 until the value is below 1024 or the largest unit is reached, then formats
     * with at most two decimals. 1536 becomes 1.5 after one division and prints as "1.5 k" in an
     * English locale; byte counts below 1024 print with a trailing space and no unit letter.
     */
    @NonNull
    public static String unitStringFromBytes(double numBytes) {
        int units = 0;
        // The loop body is empty because the division and the unit count both happen in the update
        // clause.
        for(int maxUnits = BYTE_UNITS.length - 1; numBytes >= 1024 && units < maxUnits;
            numBytes /= 1024, units++) { };
        if(BYTE_FORMATTER == null) {
            BYTE_FORMATTER = NumberFormat.getNumberInstance();
            BYTE_FORMATTER.setMaximumFractionDigits(2);
        }
        return BYTE_FORMATTER.format(numBytes) + SPACE + BYTE_UNITS[units];
    }

    public static boolean hasSecureInjections(@Nullable String template) {
        // The whole template is checked, so a secure tag anywhere in the string is detected.
        return template != null &&
                (template.contains(INJECT_AUTH_TAG_START) || template.contains(INJECT_USER_TAG_START));
    }

    /**
     * Maps the second dotted part to a provider authority, but only when the path has at least
     * three parts, as in "auth.custom.access_token"; an unrecognised provider name gives null.
     */
    @Nullable
    private static Authority authorityForDotParts(@Nullable String[] dotParts) {
        if(dotParts != null && dotParts.length > 2) {
            String propName = dotParts[1];
            if ("eventbase".equals(propName)) {
                return Auth.sharedInstance().getDefaultAuthority();
            } else if ("custom".equals(propName)) {
                return Auth.sharedInstance().getDefaultAuthority().getCustomStrategyAuthority();
            } else if ("facebook".equals(propName)) {
                return FacebookService.sharedInstance();
            } else if ("janrain".equals(propName)) {
                return JanrainService.sharedInstance();
            } else if ("linkedin".equals(propName)) {
                return LinkedInService.sharedInstance();
            } else if ("microsoft_live".equals(propName)) {
                return MicrosoftLiveService.sharedInstance();
            }
        }
        return null;
    }

    public static boolean isTemplate(@Nullable String value) {
        return value != null && value.contains(StringUtil.INJECT_TAG_START);
    }

    /**
     * True only when the key starts with one of KV_PREFIXES; the match is case-sensitive.
     */
    public static boolean isKvKey(@Nullable String key) {
        if(key != null) {
            for(int i = 0, count = KV_PREFIXES.length; i < count; i++) {
                if(key.startsWith(KV_PREFIXES[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads a raw property from a DataObject or a value from a Map; any other type, or null, gives
     * null.
     */
    @Nullable
    public static Object objectPropertyForKey(Object array, String key) {
        return array instanceof DataObject ? ((DataObject)array).objectPropertyForKey(key) :
                Map.class.isInstance(array) ? ((Map)array).get(key) : null;
    }

    /**
     * Like objectPropertyForKey but returns text: a DataObject supplies its own string form, while
     * a Map value is converted with toString.
     */
    @Nullable
    public static String stringPropertyForKey(Object array, String key) {
        String val = null;
        if(array instanceof DataObject) {
            val = ((DataObject)array).stringPropertyForKey(key);
        } else if(Map.class.isInstance(array)) {
            Object obj = ((Map)array).get(key);
            if(obj != null) {
                val = obj.toString();
            }
        }
        return val;
    }

    /**
     * objLevels is searched in order, index 0 being the closest object. urlEncode encodes each
     * substituted value, injectSecure allows authority values to be read, and injectedAuths, when
     * given, collects each provider authority that a tag names. Unresolved auth. and user. tags
     * are written back so a later pass can fill them; any other tag that resolves to nothing and
     * has no default vanishes.
     */
    @Nullable
    public static String inject(@Nullable String template, @Nullable Object[] objLevels,
                                boolean urlEncode, boolean injectSecure, @Nullable List<Authority> injectedAuths,
                                @Nullable String[] secureInjections) {

        if(template == null || template.length() == 0) {
            return template;
        }

        // Find the first injection tag
        int startPos = template.indexOf(StringUtil.INJECT_TAG_START);
        if(startPos == StringUtil.NOT_FOUND) {
            return template;
        }

        int stopPos = 0;
        StringBuilder result = new StringBuilder(template.length());

        // Each pass copies the literal text from the previous stopPos up to the tag, then resolves
        // the tag. For "a{:x:}b" it appends "a", finds the stop marker at 4 and the path "x", then
        // moves stopPos to 6, so the trailing "b" is copied after the loop.
        while(startPos != StringUtil.NOT_FOUND) {
            boolean shouldUrlEncode = urlEncode;
            result.append(template.substring(stopPos, startPos));
            stopPos = template.indexOf(StringUtil.INJECT_TAG_STOP, startPos + StringUtil.INJECT_TOKEN_LENGTH);
            // A missing stop marker abandons everything and returns the template unchanged,
            // including tags that were already resolved.
            if(stopPos == StringUtil.NOT_FOUND) {
                Log.e(TAG, "Missing end tag, ignoring all tags: " + template);
                return template;
            }

            // Get the preferred property type name
            String propPath = template.substring(startPos + StringUtil.INJECT_TOKEN_LENGTH, stopPos);
            Class<? extends Object> preferredType = null;
            String propertyName;
            String dotPrefix = null;

            Log.xpire(TAG, "2015-12-31","Should not use user_full_name anymore");
            // Legacy path names are rewritten to dotted paths before parsing, so older templates
            // still resolve.
            if("user_full_name".equals(propPath)) {
                propPath = "user.name";
            }

            Log.xpire(TAG, "2015-12-31","Should not use client_auth_token or client_auth_user_id anymore");
            if("client_auth_token".equals(propPath)) {
                propPath = "auth.custom.access_token";
            }
            if("client_auth_user_id".equals(propPath)) {
                propPath = "auth.custom.sso_id";
            }
            if("auth.custom.rsvp_token".equals(propPath)) {
                propPath = "user.rsvp_token";
            }

            String defaultValue = null;
            // A path of the form name|default gives a fallback used when nothing else resolves:
            // "user.email|none" yields path "user.email" and default "none". With more than one
            // bar there is no default and the bars stay in the path. A default that is a KV key is
            // looked up and injected with the same arguments.
            String[] defaultParts = propPath.split(SLASHBAR);
            if(defaultParts.length == 2) {
                propPath = defaultParts[0];
                defaultValue = defaultParts[1];
                if(isKvKey(defaultValue)) {
                    defaultValue = inject(KV.getKV(defaultValue), objLevels, urlEncode, injectSecure, injectedAuths, secureInjections);
                }
            }

            // The first dotted part picks the type to look for and the second part is the property
            // name; parts beyond the second are read only for auth tags.
            String[] preferredParts = propPath.split(SLASHDOT); //need to protect the dot from regex as it is the "." char
            if(preferredParts.length >= 2) {
                dotPrefix = preferredParts[0];
                if("nav".equals(dotPrefix)) {
                    preferredType = Nav.class;
                } else if("auth".equals(dotPrefix)) {
                    preferredType = Authority.class;
                } else if("user".equals(dotPrefix)) {
                    preferredType = AttendeeStatus.class;
                } else {
                    // Other prefixes are looked up as data object type names, and "event" still
                    // maps to Schedule when no helper is registered for it.
                    DataObject helper = DataObject.helperForType(dotPrefix);
                    preferredType = helper == null ? null : helper.getClass();
                    if (preferredType == null) {
                        Log.xpire(TAG, "2015-12-31","Should only use type names for template properties now");
                        if ("event".equals(dotPrefix)) {
                            preferredType = Schedule.class;
                        }
                    }
                }
                propertyName = preferredParts[1];
            } else {
                propertyName = propPath;
            }

            String value = null;

            // Find the preferred type in the object heirarchy
            if(preferredType != null) {
                // Walks the levels in order and stops at the first object whose class is exactly
                // the preferred type. Auth tags always stop at the first level and read it only
                // when injectSecure is set, that level is an Authority, and the path names no
                // known provider. A Nav level is looked through to its wrapped object, but that
                // match does not stop the walk, so a later level can overwrite it.
                for (int objIdx = 0, objCount = objLevels == null ? 0 : objLevels.length; objIdx < objCount; objIdx++) {
                    Object obj = objLevels[objIdx];
                    if (preferredType == Authority.class) {
                        if (injectSecure && preferredType.isInstance(obj) && authorityForDotParts(preferredParts) == null) {
                            value = ((Authority) obj).stringPropertyForKey(propertyName);
                        }
                        break;
                    } else if (preferredType == obj.getClass()) {
                        value = stringPropertyForKey(obj, propertyName);
                        break;
                    } else if (preferredType == DataObject.class) {
                        DataObject related = ((DataObject) obj).getRelatedType(dotPrefix);
                        if (related != null) {
                            value = related.stringPropertyForKey(propertyName);
                        }
                    } else if (preferredType != Nav.class && Nav.class.isInstance(obj)) {
                        DataObject navObj = ((Nav) obj).getObj();
                        if (preferredType.isInstance(navObj)) {
                            value = navObj.stringPropertyForKey(propertyName);
                        }
                    }
                }
                // Provider tags fall back to the named provider authority. Its value is read from
                // the third path part only when injectSecure is set, but the authority is added to
                // injectedAuths, without duplicates, even when reading is not allowed.
                if((value == null || value.length() == 0) && preferredType == Authority.class) {
                    if(injectSecure || injectedAuths != null) {
                        //only do this for secure injections as injectSecure check happens above
                        Authority authority = authorityForDotParts(preferredParts);
                        if (authority != null) {
                            if (injectSecure) {
                                value = authority.stringPropertyForKey(preferredParts[2]);
                            }
                            if(injectedAuths != null && !injectedAuths.contains(authority)) {
                                injectedAuths.add(authority);
                            }
                        }
                    }
                    // The tag is rebuilt from its dotted parts, without any |default part, and
                    // left unencoded so a later pass still sees the markers. Because this value is
                    // non-empty, the KV, first-object and default fallbacks below are skipped.
                    if(value == null || value.length() == 0) {
                        value = StringUtil.INJECT_TAG_START + TextUtils.join(DOT, preferredParts)
                                + StringUtil.INJECT_TAG_STOP;
                        //Do not urlEncode this if it is going to be injected later
                        shouldUrlEncode = false;
                    }
                }
                // User tags not found among the levels are read from the shared AttendeeStatus
                // and, if still empty, are rebuilt and left unencoded in the same way.
                if((value == null || value.length() == 0) && preferredType == AttendeeStatus.class) {
                    value = AttendeeStatus.sharedInstance().stringPropertyForKey(propertyName);
                    if(value == null || value.length() == 0) {
                        value = StringUtil.INJECT_TAG_START + TextUtils.join(DOT, preferredParts)
                                + StringUtil.INJECT_TAG_STOP;
                        //Do not urlEncode this if it is going to be injected later
                        shouldUrlEncode = false;
                    }
                }
            }

            // Find KV values without a type prefix
            if((value == null || value.length() == 0) && dotPrefix == null && isKvKey(propertyName)) {
                // A bare KV key resolves to its setting, which may itself contain tags and is
                // injected recursively with the same arguments.
                value = inject(KV.getKV(propertyName), objLevels, urlEncode, injectSecure, injectedAuths, secureInjections);
            }

            // Falls back to the first level only, looking through a Nav wrapper. With a prefix,
            // the prefix names a property holding a related object whose property is then read;
            // without a prefix, the property is read from the object directly.
            if((value == null || value.length() == 0) && !isKvKey(propertyName)) {
                // Try the first object
                Object obj = objLevels == null || objLevels.length == 0 ? null : objLevels[0];
                if(Nav.class.isInstance(obj)) {
                    obj = ((Nav)obj).getObj();
                }

                if (obj != null) {
                    if(dotPrefix != null && dotPrefix.length() > 0) {
                        Object related = objectPropertyForKey(obj, dotPrefix);
                        if(related != null) {
                            value = stringPropertyForKey(related, propertyName);
                        }
                    } else {
                        value = stringPropertyForKey(obj, propertyName);
                    }
                }
            }
            // A computed name built from the configured download URL, "app/", and the value of
            // Model's getSelectedPid.
            if((value == null || value.length() == 0) && dotPrefix == null &&
                    "app_download_url".equals(propertyName)) {
                value = KV.CONFIG_download_app_url() + "app/" + Model.sharedInstance().getSelectedPid();
            }
            if(value == null || value.length() == 0) {
                value = defaultValue;
            }
            // An empty result appends nothing. Only substituted values are encoded, never the
            // literal template text.
            if(value != null && value.length() > 0) {
                if(shouldUrlEncode) {
                    value = StringUtil.urlEncode(value);
                }
                result.append(value);
            }

            // stopPos is moved past the stop marker before the next search, so the next literal
            // segment starts just after it.
            startPos = template.indexOf(StringUtil.INJECT_TAG_START, stopPos += StringUtil.INJECT_TOKEN_LENGTH);
        }

        if(stopPos < template.length()) {
            result.append(template.substring(stopPos));
        }

        return result.toString();
    }

    @Nullable
    public static String inject(@Nullable String template, @Nullable Object obj) {
        return inject(template, obj == null ? null : new Object[] {obj}, isHttp(template), false, null, null);
    }

    @Nullable
    public static String inject(@Nullable String template, @Nullable Object obj,
                                @Nullable String[] secureInjections) {
        return inject(template, obj == null ? null : new Object[] {obj}, isHttp(template), false, null, secureInjections);
    }

    /**
     * Wraps one object as the only level. A null object means no levels, so only KV settings,
     * AttendeeStatus, defaults and re-emitted tags can supply values.
     */
    @Nullable
    public static String inject(@Nullable String template, @Nullable Object obj, boolean urlEncode,
                                boolean injectSecure, @Nullable List<Authority> injectedAuths) {
        return inject(template, obj == null ? null : new Object[] {obj}, urlEncode, injectSecure, injectedAuths, null);
    }

    @Nullable
    public static String inject(@Nullable String template, @Nullable Object obj, boolean urlEncode,
                                boolean injectSecure, @Nullable List<Authority> injectedAuths,
                                @Nullable String[] secureInjections) {
        return inject(template, obj == null ? null : new Object[] {obj}, urlEncode, injectSecure, injectedAuths, secureInjections);
    }
}
