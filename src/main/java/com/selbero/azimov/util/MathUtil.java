package com.selbero.azimov.util;

import com.pritelor.core.util.StringUtil;

/**
 * Math and crypto helpers.
 */
public class MathUtil {

    /**
     * @param key       the secret key
     * @param data      the message
     * @param algorithm a javax.crypto.Mac algorithm, e.g. "HmacSHA256"
     * @return the lower-case hex HMAC of data, or null when an argument is null
     */
    public static String hmac(String key, String data, String algorithm) throws Exception {
        return StringUtil.hmac(key, data, algorithm);
    }
}
