package com.selbero.azimov.util;

import android.text.TextUtils;

import com.selbero.azimov.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for shared content (mails, posts).
 */
public class ShareUtil {

    private static final Pattern SETTING_TAG = Pattern.compile("\\{:(.+?):\\}");

    /**
     * Replaces each "{:key:}" with the setting of that key, "" when it is not set. For example
     * "Feedback on {:info_app_name:}" gives "Feedback on My Event".
     */
    public static String formatSettingsValues(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        Matcher matcher = SETTING_TAG.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = Settings.getString(matcher.group(1), "");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
