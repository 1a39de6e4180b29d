/*
 * Finds app resources by name with Resources.getIdentifier in the app's package and reports a
 * missing name as 0, null or a caller default. It also checks API levels and sets view
 * backgrounds. BuildClass calls a static method by reflection, preferring the class named by a
 * setting and falling back to a default class.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.pritelor.core.util.Log;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;

import java.lang.reflect.Method;

/**
 * Access by name: app resources (the configuration values of config.xml and the theme), API
 * level checks, and classes named by a setting.
 */
public final class Reflect {
    private static final String TAG = "eb.Reflect";

    private Reflect() {
    }

    @NonNull
    private static Context context(@Nullable Context context) {
        // Every method that takes a Context accepts null through this helper and then uses the
        // controller's context.
        return context != null ? context : Controller.getContext();
    }

    /**
     * @return the id of the named resource of the type ("string", "bool", "drawable", ...), 0 if
     * there is none
     */
    public static int getResourceId(@Nullable String type, @Nullable String name) {
        return getResourceId(null, type, name);
    }

    public static int getResourceId(@Nullable Context context, @Nullable String type, @Nullable String name) {
        // getIdentifier also returns 0 for an unknown name, so 0 means "no such resource" for
        // every caller below.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
            return 0;
        }
        Context c = context(context);
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    /**
     * @return the string resource of that name, or null
     */
    @Nullable
    public static String getResourceString(@Nullable String key) {
        int id = getResourceId("string", key);
        // Always resolves the string through the controller's context, since this overload takes
        // no context.
        return id == 0 ? null : Controller.getContext().getString(id);
    }

    public static boolean getResourceBoolean(@Nullable Context context, @Nullable String key, boolean defaultValue) {
        int id = getResourceId(context, "bool", key);
        return id == 0 ? defaultValue : context(context).getResources().getBoolean(id);
    }

    @Nullable
    public static Integer getResourceInteger(@Nullable Context context, @Nullable String key) {
        int id = getResourceId(context, "integer", key);
        // The result is boxed so that null, meaning absent, can be told apart from a defined value
        // of 0.
        return id == 0 ? null : context(context).getResources().getInteger(id);
    }

    @Nullable
    public static Drawable getResourceDrawable(@Nullable Context context, @Nullable String name) {
        int id = getResourceId(context, "drawable", name);
        if (id == 0) {
            return null;
        }
        // The id can exist and still fail to load, for example from a missing density variant;
        // that case is logged and treated like an absent drawable.
        try {
            Resources resources = context(context).getResources();
            return resources.getDrawable(id);
        } catch (Resources.NotFoundException ex) {
            Log.e(TAG, Log.currentMethodName() + " " + name, ex);
            return null;
        }
    }

    public static boolean isApiLevelAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    @SuppressWarnings("deprecation")
    public static void setViewBackgroundDrawable(@Nullable View view, @Nullable Drawable drawable) {
        if (view == null) {
            return;
        }
        // View.setBackground exists only from API 16 (JELLY_BEAN); older devices need the
        // deprecated setter.
        if (isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Calls a static method of a class that a setting may name, e.g.
     * <pre>
     * BuildClass.withClassNameSetting("CONFIG_x_class").setDefaultClassName(X.class)
     *     .setParameterTypes(A.class).setParameters(a).runMethod("create");
     * </pre>
     * The configured class is used only when it has the method; otherwise the default class.
     */
    public static final class BuildClass {
        private final String mSetting;
        private Class<?> mDefaultClass;
        /**
         * The empty defaults let a chain with no parameter setters find and invoke a no-argument
         * method.
         */
        private Class<?>[] mParameterTypes = new Class<?>[0];
        private Object[] mParameters = new Object[0];

        private BuildClass(@Nullable String setting) {
            mSetting = setting;
        }

        @NonNull
        public static BuildClass withClassNameSetting(@Nullable String setting) {
            return new BuildClass(setting);
        }

        @NonNull
        public BuildClass setDefaultClassName(@NonNull Class<?> defaultClass) {
            mDefaultClass = defaultClass;
            return this;
        }

        @NonNull
        public BuildClass setParameterTypes(@NonNull Class<?>... types) {
            mParameterTypes = types;
            return this;
        }

        @NonNull
        public BuildClass setParameters(@NonNull Object... parameters) {
            mParameters = parameters;
            return this;
        }

        @Nullable
        private Method findMethod(@Nullable Class<?> cls, @NonNull String methodName) {
            if (cls != null) {
                try {
                    // getMethod sees only public methods, inherited ones included, and the
                    // parameter types must match exactly.
                    return cls.getMethod(methodName, mParameterTypes);
                } catch (NoSuchMethodException ex) {
                    Log.w(TAG, cls.getName() + " has no " + methodName);
                }
            }
            return null;
        }

        /**
         * @return what the method returned, or null when it failed or there was none
         */
        @Nullable
        public Object runMethod(@NonNull String methodName) {
            Method method = null;
            // With no setting name, or an empty setting value, only the default class is tried.
            String className = mSetting == null ? null : Settings.getString(mSetting);
            if (!TextUtils.isEmpty(className)) {
                try {
                    method = findMethod(Class.forName(className), methodName);
                } catch (ClassNotFoundException ex) {
                    Log.e(TAG, Log.currentMethodName() + " " + className, ex);
                }
            }
            // This covers an unknown configured class and a configured class that lacks the
            // method.
            if (method == null) {
                method = findMethod(mDefaultClass, methodName);
            }
            if (method == null) {
                return null;
            }
            try {
                // A null receiver works only for static methods. Any failure, including an
                // exception thrown inside the method, is logged and returns null, the same result
                // as a method that returns nothing.
                return method.invoke(null, mParameters);
            } catch (Exception ex) {
                Log.e(TAG, Log.currentMethodName() + " " + methodName, ex);
                return null;
            }
        }
    }
}
