package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;

/**
 * Theme values of the app: colors, dimensions, integers, drawables and strings from resources.
 * <p/>
 * A themed lookup starts from a resource (e.g. R.color.section_header_textColor) and may carry a
 * prefix and a suffix: a resource of the same type named prefix + name + suffix (e.g.
 * "details_section_header_textColor") overrides it when the app defines one.
 */
public final class Theme {

    private Theme() {
    }

    @NonNull
    private static Context appContext() {
        return Controller.getContext();
    }

    /**
     * @return the themed variant of the resource if the app has one, else the resource itself
     */
    private static int themedRes(@NonNull Context context, int res, @Nullable String name,
                                 @Nullable String prefix, @Nullable String suffix) {
        if (res == 0) {
            return 0;
        }
        Resources resources = context.getResources();
        try {
            String type = resources.getResourceTypeName(res);
            String base = TextUtils.isEmpty(name) ? resources.getResourceEntryName(res) : name;
            String themed = (prefix == null ? "" : prefix) + base + (suffix == null ? "" : suffix);
            int id = Reflect.getResourceId(context, type, themed);
            if (id == 0 && !themed.equals(base)) {
                id = Reflect.getResourceId(context, type, base);
            }
            return id != 0 ? id : res;
        } catch (Resources.NotFoundException ex) {
            return res;
        }
    }

    public static int getColor(@NonNull Context context, int colorRes) {
        return context.getResources().getColor(colorRes);
    }

    /**
     * @return the theme text of the key (an event setting or string resource), or null
     */
    @Nullable
    public static String getThemeString(@NonNull String key) {
        return Settings.getString(key);
    }

    /**
     * @return the integer resource named key if the app defines one, else the given one
     */
    public static int getDimensionIntRes(@NonNull String key, int integerRes) {
        Context context = appContext();
        int id = Reflect.getResourceId(context, "integer", key);
        return context.getResources().getInteger(id != 0 ? id : integerRes);
    }

    public static int getDimensionIntRes(int integerRes) {
        return appContext().getResources().getInteger(integerRes);
    }

    /**
     * @return the dimension resource named key (or the given one) in scaled pixels
     */
    public static float getDimensionSp(@NonNull String key, int dimenRes) {
        Context context = appContext();
        int id = Reflect.getResourceId(context, "dimen", key);
        Resources resources = context.getResources();
        return resources.getDimension(id != 0 ? id : dimenRes) / resources.getDisplayMetrics().scaledDensity;
    }

    public static void tintDrawableWithColor(@NonNull Context context, @Nullable Drawable drawable, int colorRes) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Common part of the themed lookups.
     */
    abstract static class Lookup<T extends Lookup<T>> {
        final Context mContext;
        String mPrefix;
        String mSuffix;
        String mName;
        int mRes;

        Lookup(@NonNull Context context) {
            mContext = context;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public T prefix(@Nullable String prefix) {
            mPrefix = prefix;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public T suffix(@Nullable String suffix) {
            mSuffix = suffix;
            return (T) this;
        }

        /**
         * Looks up this name (with prefix and suffix) instead of the resource's own name.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public T name(@Nullable String name) {
            mName = name;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        public T res(int res) {
            mRes = res;
            return (T) this;
        }

        int resolved() {
            return themedRes(mContext, mRes, mName, mPrefix, mSuffix);
        }
    }

    /**
     * Builds the themed drawable of a drawable or color resource.
     */
    public static final class DrawableBuilder extends Lookup<DrawableBuilder> {

        private DrawableBuilder(@NonNull Context context) {
            super(context);
        }

        @NonNull
        public static DrawableBuilder with(@NonNull Context context) {
            return new DrawableBuilder(context);
        }

        @NonNull
        public static DrawableBuilder with(int res) {
            return new DrawableBuilder(appContext()).res(res);
        }

        @Nullable
        public Drawable build() {
            int id = resolved();
            if (id == 0) {
                return null;
            }
            Resources resources = mContext.getResources();
            return "color".equals(resources.getResourceTypeName(id))
                    ? new ColorDrawable(resources.getColor(id)) : resources.getDrawable(id);
        }
    }

    /**
     * Reads the themed color of a color resource.
     */
    public static final class GetColor extends Lookup<GetColor> {

        private GetColor(@NonNull Context context) {
            super(context);
        }

        @NonNull
        public static GetColor with(@NonNull Context context) {
            return new GetColor(context);
        }

        @NonNull
        public Integer getColor() {
            return mContext.getResources().getColor(resolved());
        }
    }

    /**
     * Reads the themed value of a dimension or integer resource.
     */
    public static final class GetDimension extends Lookup<GetDimension> {

        private GetDimension(@NonNull Context context) {
            super(context);
        }

        @NonNull
        public static GetDimension with(@NonNull Context context) {
            return new GetDimension(context);
        }

        private boolean isInteger(int id) {
            return "integer".equals(mContext.getResources().getResourceTypeName(id));
        }

        /**
         * @return a dimension in pixels, or an integer as it is
         */
        @NonNull
        public Float getDimensionFloat() {
            int id = resolved();
            Resources resources = mContext.getResources();
            return isInteger(id) ? (float) resources.getInteger(id) : resources.getDimension(id);
        }

        /**
         * @return an integer, or a dimension in whole pixels
         */
        @NonNull
        public Integer getDimensionInt() {
            int id = resolved();
            Resources resources = mContext.getResources();
            return isInteger(id) ? resources.getInteger(id) : resources.getDimensionPixelSize(id);
        }

        /**
         * @return a dimension in scaled pixels (for text sizes), or an integer as it is
         */
        @NonNull
        public Float getDimensionSp() {
            int id = resolved();
            Resources resources = mContext.getResources();
            return isInteger(id) ? (float) resources.getInteger(id)
                    : resources.getDimension(id) / resources.getDisplayMetrics().scaledDensity;
        }
    }
}
