package com.pritelor.core.theme;

import android.support.annotation.Nullable;

import com.selbero.azimov.model.Reflect;

/**
 * A theme value read from the configuration string resource of its key.
 */
public abstract class ThemeAsset {

    public static final int TYPE_FONT_SPEC = 8;

    /**
     * @return the asset of the key if it is configured and of the given type, else null
     */
    @Nullable
    public static ThemeAsset validAsset(@Nullable String key, int type) {
        String value = Reflect.getResourceString(key);
        if (value == null || value.length() == 0) {
            return null;
        }
        switch (type) {
            case TYPE_FONT_SPEC:
                return ThemeFontSpec.parse(value);
            default:
                return null;
        }
    }
}
