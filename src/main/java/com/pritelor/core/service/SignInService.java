package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.auth.AuthCredentials;
import com.pritelor.core.auth.Authority;
import com.selbero.azimov.Settings;

/**
 * Stand-in for a third-party sign-in SDK (Facebook, LinkedIn, Janrain, Microsoft Live): no
 * remote call is made. Signing in hands back the identity configured in the settings
 * STANDIN_[name]_id, _email, _first_name, _last_name and _token (name as in Auth.Strategy, e.g.
 * STANDIN_facebook_id; the app's sign-in stand-ins read the same, see SocialNetwork); without a
 * configured id the sign-in fails. The identity is kept in this service's credentials like a real
 * sign-in would.
 */
abstract class SignInService extends Authority {

    private final Auth.Strategy mStrategy;

    SignInService(@NonNull Auth.Strategy strategy) {
        super(Auth.sharedInstance());
        mStrategy = strategy;
    }

    @Nullable
    private String setting(@NonNull String field) {
        return Settings.getString("STANDIN_" + mStrategy.getName() + "_" + field, (String) null);
    }

    /**
     * The service is part of this build.
     */
    public boolean isEnabled() {
        return true;
    }

    @Override
    @Nullable
    public String getSsoIdKey() {
        return mStrategy.getName() + "_id";
    }

    @Override
    @Nullable
    public String getSsoIdQualifier() {
        return mStrategy.getPrefix();
    }

    @Override
    public void doLogin(@Nullable String username, @Nullable String password, @NonNull AuthAction action) {
        String id = setting("id");
        if (TextUtils.isEmpty(id)) {
            action.failure(new AppError(mStrategy.getName() + " sign-in is not available"));
            return;
        }
        String token = setting("token");
        AuthCredentials credentials = credentialsForAction(action);
        credentials.setAuthVersion(configuredAuthVersion());
        credentials.setSsoId(id);
        credentials.setSsoToken(token);
        credentials.setAccessToken(TextUtils.isEmpty(token) ? id : token);
        credentials.setEmail(setting("email"));
        credentials.setFirstName(setting("first_name"));
        credentials.setLastName(setting("last_name"));
        credentials.save();
        action.success();
    }
}
