package com.pritelor.core.theme;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.widget.TextView;

import com.pritelor.core.util.StringUtil;

/**
 * A font: family name and size in sp, written "family" or "family,size" (e.g. "sans-serif-light,15").
 */
public class ThemeFontSpec extends ThemeAsset {

    @NonNull
    private final String mFamily;
    private final float mSizeSp;

    public ThemeFontSpec(@NonNull String family, float sizeSp) {
        mFamily = family;
        mSizeSp = sizeSp;
    }

    @Nullable
    static ThemeFontSpec parse(@NonNull String value) {
        String[] parts = value.split(",");
        String family = parts[0].trim();
        if (family.length() == 0) {
            return null;
        }
        float size = parts.length > 1 ? (float) StringUtil.doubleValue(parts[1].trim(), 0) : 0;
        return new ThemeFontSpec(family, size);
    }

    @NonNull
    public String getFamily() {
        return mFamily;
    }

    /**
     * @return the size in sp, 0 to keep the view's own size
     */
    public float getSizeSp() {
        return mSizeSp;
    }

    /**
     * Sets the family, keeping the view's style (bold, italic), and the size if one is given.
     */
    public void apply(@NonNull TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(Typeface.create(mFamily, current == null ? Typeface.NORMAL : current.getStyle()));
        if (mSizeSp > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mSizeSp);
        }
    }
}
