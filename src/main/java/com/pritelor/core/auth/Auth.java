/*
 * Routes security, favorite, feedback, access and profile queries to one custom authority or a
 * default authority, and holds helpers for strategy-qualified UIDs. initialize must run before
 * sharedInstance returns anything other than null. Most queries build an AuthAction of a fixed
 * type around the target and ask the custom authorities, in list order, whether they moderate it.
 * The first one that does answers, and the default authority answers otherwise. Lifecycle notices
 * go to every custom authority and then to the default. Nullable lookups return the first non-null
 * result.
 */
package com.pritelor.core.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.model.AttendeeStatus;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.Product;
import com.pritelor.core.service.JanrainService;
import com.pritelor.core.service.MicrosoftLiveService;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Version;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//---------------------------------------------------------------------------
// Purpose: Dispatches security checks to the registered custom authorities,
//          falling back to the default authority.
//---------------------------------------------------------------------------

@SuppressWarnings("unused")
public final class Auth {
    // Client should use only this method to get a ref to internal (singleton) Auth instance.
    public static Auth sharedInstance() {
        // This is null until initialize has run.
        return sInstance;
    }

    /**
     * Getter for the human readable name for an integer access effect.
     */
    public static String getAccessEffectName(int effect) {
        // An effect outside 0..2 falls back to index 0, the empty name. For example, effect 2
        // gives "visible" and effect 5 or -1 gives "".
        return ACCESS_EFFECT_NAMES[effect < ACCESS_EFFECT_NAMES.length && effect >= 0 ? effect : 0];
    }

    // Creates the shared instance.
    public static void initialize(@NonNull Context context) {
        // Each call builds a new Auth with new authorities and replaces the previous shared
        // instance. sInstance is set only after the constructor returns, so code running inside
        // the constructor still sees the old value.
        sInstance = new Auth(context);
    }

    @NonNull
    Context getContext() {
        return mContext;
    }

    /**
     * If a UID is not qualified yet - prepend it with the strategy.
     * The prepended form can be uniquely identified with the following logic:
     * <p>
     * `int divider = uid.indexOf(":::"); strategy = divider == -1 ? nil : uid.substring(0, divider)`
     *
     * @param login    returned as it is when already qualified.
     * @param strategy to prepend
     */
    public static String qualifyUid(@Nullable String login, @Nullable String strategy) {
        // For example, ("bob", "fb") gives "fb:::bob". "fb:::bob" with strategy "li" stays
        // unchanged because the divider is already present. If login or strategy is null, login is
        // returned as given.
        if (login != null && strategy != null && !login.contains(LOGIN_DIVIDER)) {
            login = strategy + LOGIN_DIVIDER + login;
        }
        return login;
    }

    /**
     * Converts a "strategy:::name" UID to "name"
     *
     * @param uid as stored in the DB. This may include an optional prefix.
     * @return Just the "name" portion of that UID
     */
    public static String unqualifyUid(@Nullable String uid) {
        final int divider = uid == null ? -1 : uid.indexOf(LOGIN_DIVIDER);
        // The split is at the first divider. "fb:::bob" has the divider at 2, so substring(5)
        // gives "bob", and "a:::b:::c" gives "b:::c". Null input, or input with no divider, is
        // returned unchanged.
        return divider != -1 ? uid.substring(divider + LOGIN_DIVIDER.length()) : uid;
    }

    /**
     * Custom authorities are always notified before the default. The other broadcast methods below
     * keep the same order.
     */
    public void activate() {
        for (Authority item : mCustomAuthorities)
            item.activate();

        mDefaultAuthority.activate();
    }

    public void deactivate() {
        for (Authority item : mCustomAuthorities)
            item.deactivate();

        mDefaultAuthority.deactivate();
    }

    /**
     * @param dbType Database type (MAIN, BUILTIN, USER, etc...)
     * @param opened Whether the DB was just opened or just closed
     */
    public void dbOpened(@NonNull EventbaseDB.Type dbType, boolean opened) {
        for (Authority item : mCustomAuthorities)
            item.dbOpened(dbType, opened);

        mDefaultAuthority.dbOpened(dbType, opened);
    }

    /**
     * Will be called when a DBStatus instance is written to the db
     *
     * @param dbStatus status that was updated
     */
    public void dbUpdated(@NonNull DBStatus dbStatus) {
        for (Authority item : mCustomAuthorities)
            item.dbUpdated(dbStatus);

        mDefaultAuthority.dbUpdated(dbStatus);
    }

    /**
     * The body is empty, so version changes have no effect here.
     */
    public void appVersionChanged(Version oldVersion) {}

    private void registerAuthority(@NonNull Authority authority) {
        // The only caller is the constructor, so at most one custom authority is ever registered.
        mCustomAuthorities.add(authority);
    }

    @NonNull
    public Authority getDefaultAuthority() {
        return mDefaultAuthority;
    }

    @NonNull
    Authority authorityForAction(@NonNull AuthAction action) {
        // The first moderating custom authority in registration order wins. The default is never
        // asked whether it moderates; it is only the fallback.
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action))
                return item;
        }

        return mDefaultAuthority;
    }

    //-----------------------------------------------------------------------
    // Access authorities, dialogs, and status features
    //-----------------------------------------------------------------------

    public @Nullable
    AppError lastError(@NonNull AuthAction action) {
        // Unlike authorityForAction, a moderating authority with no error does not end the search.
        // Later custom authorities, and then the default, are still asked.
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action)) {
                AppError appError = item.lastError(action);
                if (appError != null)
                    return appError;
            }
        }

        return mDefaultAuthority.lastError(action);
    }

    @NonNull
    public HashMap<AuthAction.Type, HashMap<String, AppError>> getLastErrors() {
        // Entries are keyed by action type. The default authority's maps are added last, so for a
        // shared type its whole inner map replaces the custom one; the two are not merged.
        HashMap<AuthAction.Type, HashMap<String, AppError>> errors = new HashMap<>();
        for (Authority item : mCustomAuthorities)
            errors.putAll(item.getLastErrors());

        errors.putAll(mDefaultAuthority.getLastErrors());
        return errors;
    }

    public void logoutStrategy(@NonNull Strategy strategy) {
        for (Authority item : mCustomAuthorities) {
            // Every authority whose current credentials use this strategy is logged out, not just
            // the first. Each logout gets a new ACTION_LOG_IN action with no target.
            if (strategy.equals(item.currentCredentials().getStrategy()))
                item.logout(new AuthAction(item, null, AuthAction.Type.ACTION_LOG_IN, null, null, null));
        }

        if (strategy.equals(mDefaultAuthority.currentCredentials().getStrategy()))
            mDefaultAuthority.logout(new AuthAction(mDefaultAuthority, null, AuthAction.Type.ACTION_LOG_IN, null, null, null));
    }

    @Nullable
    public HashMap<String, String> webSessionHeadersForUrl(@NonNull URL url) {
        // Only a custom authority that says headers are required supplies them. If none does and
        // the default does not require them either, the result is null.
        for (Authority item : mCustomAuthorities) {
            if (item.webSessionHeadersRequiredForUrl(url))
                return item.webSessionHeadersForUrl(url);
        }

        return mDefaultAuthority.webSessionHeadersRequiredForUrl(url) ? mDefaultAuthority.webSessionHeadersForUrl(url) : null;
    }

    public void permissionsChanged(@NonNull DataObject target) {
        // At most one custom authority hears about the change, but the default is always notified
        // as well.
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_ACCESS, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action)) {
                item.permissionsChanged(target);
                break;
            }
        }

        mDefaultAuthority.permissionsChanged(target);
    }

    public int getFavoriteMode(@NonNull DataObject target) {
        // All the favorite queries choose their authority with the ACTION_FAVORITE_SYNC type.
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_FAVORITE_SYNC, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action)) {
                return item.getFavoriteMode(target);
            }
        }

        return mDefaultAuthority.getFavoriteMode(target);
    }

    public boolean canEditFavorite(@NonNull DataObject target) {
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_FAVORITE_SYNC, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action))
                return item.canEditFavorite(target);
        }

        return mDefaultAuthority.canEditFavorite(target);
    }

    public void editFavoriteDialog(@NonNull DataObject target) {
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_FAVORITE_SYNC, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action)) {
                item.editFavoriteDialog(target);
                return;
            }
        }

        mDefaultAuthority.editFavoriteDialog(target);
    }

    public boolean canFeedback(@NonNull DataObject target) {
        // The feedback queries choose their authority with the ACTION_FEEDBACK_SYNC type.
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_FEEDBACK_SYNC, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action))
                return item.canFeedback(target);
        }

        return mDefaultAuthority.canFeedback(target);
    }

    public void feedbackDialog(@NonNull DataObject target) {
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_FEEDBACK_SYNC, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action)) {
                item.feedbackDialog(target);
                return;
            }
        }

        mDefaultAuthority.feedbackDialog(target);
    }

    public int getAccess(@NonNull DataObject target, @Nullable String feature) {
        // The feature string is passed unchanged to whichever authority moderates ACTION_ACCESS
        // for the target.
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_ACCESS, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action))
                return item.access(target, feature);
        }

        return mDefaultAuthority.access(target, feature);
    }

    public void accessDialog(@NonNull DataObject target, int allowed) {
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_ACCESS, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action)) {
                item.accessDialog(target, allowed);
                return;
            }
        }

        mDefaultAuthority.accessDialog(target, allowed);
    }

    public boolean isRegistrationRequired(@NonNull DataObject target) {
        // The authority is chosen by the ACTION_REGISTRATION_STATUS type.
        AuthAction action = new AuthAction(AuthAction.Type.ACTION_REGISTRATION_STATUS, target);
        for (Authority item : mCustomAuthorities) {
            if (item.moderates(action))
                return item.isRegistrationRequired(target);
        }

        return mDefaultAuthority.isRegistrationRequired(target);
    }

    public boolean isMyself(@NonNull DataObject target) {
        // A null answer means the authority has no opinion. The first non-null custom answer wins,
        // then the default's. If the default also returns null, the result is false.
        Boolean yes = null;
        for (Authority item : mCustomAuthorities) {
            yes = item.isMyself(target);
            if (yes != null)
                break;
        }

        if (yes == null)
            yes = mDefaultAuthority.isMyself(target);

        return yes != null && yes;
    }

    @Nullable
    public DataObject getAttendee(@NonNull DataObject master) {
        for (Authority item : mCustomAuthorities) {
            // This lookup ignores moderates(). Any custom authority that returns a non-null
            // attendee wins, even one that does not moderate this target.
            DataObject attendee = item.getAttendee(master);
            if (attendee != null)
                return attendee;
        }

        return mDefaultAuthority.getAttendee(master);
    }

    @Nullable
    public DataObject getAttendeeMasterType(@NonNull DataObject master) {
        for (Authority item : mCustomAuthorities) {
            DataObject attendee = item.getAttendeeMasterType(master);
            if (attendee != null)
                return attendee;
        }

        return mDefaultAuthority.getAttendeeMasterType(master);
    }

    @Nullable
    public String getAnalyticsCustomDimensionValue() {
        for (Authority item : mCustomAuthorities) {
            String value = item.getAnalyticsCustomDimensionValue();
            if (value != null)
                return value;
        }

        return mDefaultAuthority.getAnalyticsCustomDimensionValue();
    }

    @Nullable
    public URL externalEditProfileUrl() {
        for (Authority item : mCustomAuthorities) {
            URL url = item.externalEditProfileUrl();

            if (url != null)
                return url;
        }

        return mDefaultAuthority.externalEditProfileUrl();
    }

    @Nullable
    public URL externalInboxUrl() {
        for (Authority item : mCustomAuthorities) {
            URL url = item.externalInboxUrl();

            if (url != null)
                return url;
        }

        return mDefaultAuthority.externalInboxUrl();
    }

    @Nullable
    public URL externalSendMessageUrl(@NonNull DataObject target) {
        for (Authority item : mCustomAuthorities) {
            URL url = item.externalSendMessageUrl(target);

            if (url != null)
                return url;
        }

        return mDefaultAuthority.externalSendMessageUrl(target);
    }

    public void dataSetLoaded(boolean wasUpdated) {
        for (Authority item : mCustomAuthorities)
            item.dataSetLoaded(wasUpdated);

        mDefaultAuthority.dataSetLoaded(wasUpdated);
    }

    public void updateMessagesUnreadCount(@Nullable String count) {
        // This bypasses the authorities and writes straight to the shared AttendeeStatus.
        AttendeeStatus.sharedInstance().setUnreadMessages(count);
    }

    /**
     * Teardown runs in the same custom-then-default order as the other broadcasts.
     */
    public void unitTestTeardown() {
        for (Authority item : mCustomAuthorities)
            item.unitTestTeardown();

        mDefaultAuthority.unitTestTeardown();
    }

    // Implementation

    static private final String LOGIN_DIVIDER = ":::";

    /**
     * The values 0, 1 and 2 are also indexes into ACCESS_EFFECT_NAMES. A new effect needs its name
     * added at the matching index.
     */
    public static final int ACCESS_NO_EFFECT = 0;
    public static final int ACCESS_DISABLED = ACCESS_NO_EFFECT + 1;
    public static final int ACCESS_HIDDEN = ACCESS_DISABLED + 1;

    /**
     * The order must match the constants above, because getAccessEffectName indexes this array
     * directly.
     */
    private static final String[] ACCESS_EFFECT_NAMES = new String[]{
        "",        // ACCESS_NO_EFFECT
        "enable",  // ACCESS_DISABLED
        "visible", // ACCESS_HIDDEN
    };

    private static Auth sInstance = null;

    /**
     * Each strategy has two strings. getName and toString return the first, and getPrefix returns
     * the second.
     */
    public enum Strategy {
        DEFAULT("default", "xm"),
        CUSTOM("custom", "tct"),
        FACEBOOK("facebook", "fb"),
        LINKEDIN("linkedin", "li"),
        JANRAIN("janrain", "jr"),
        MICROSOFT_LIVE("microsoft_live", "msl");

        Strategy(@NonNull String name, @NonNull String prefix) {
            mName = name;
            mPrefix = prefix;
        }

        @Override
        public String toString() {
            return mName;
        }

        @NonNull
        public String getName() {
            return mName;
        }

        @NonNull
        public String getPrefix() {
            return mPrefix;
        }

        private String mName;
        private String mPrefix;
    }

    private final Context mContext;

    @NonNull
    private final Authority mDefaultAuthority;
    /**
     * List order sets priority in every dispatch loop.
     */
    private ArrayList<Authority> mCustomAuthorities = new ArrayList<>();

    private Auth(@NonNull Context context) {
        super();

        mContext = context;
        // The default authority is created first, so it exists before the product's custom
        // authority is built with this Auth.
        mDefaultAuthority = new AuthorityEventbase(this);
        Authority customAuthority = Product.getInstance().getCustomAuthority(this);

        if (customAuthority != null)
            registerAuthority(customAuthority);

        // These checks only log. Construction goes on even when a strategy is enabled but its
        // service is missing.
        if (customAuthority != null && customAuthority.enableJanrainStrategy() && !JanrainService.sharedInstance().isEnabled()) {
            Log.e(this, "Missing Janrain Service, see JanrainService.java for inclusion instructions");
        }
        if (mDefaultAuthority.enableJanrainStrategy() && !JanrainService.sharedInstance().isEnabled()) {
            Log.e(this, "Missing Janrain Service, see JanrainService.java for inclusion instructions");
        }
        if (customAuthority != null && customAuthority.enableMicrosoftLiveStrategy() && !MicrosoftLiveService.sharedInstance().isEnabled()) {
            Log.e(this, "Missing Microsoft Live Service, see MicrosoftLiveService.java for inclusion instructions");
        }
        if (mDefaultAuthority.enableMicrosoftLiveStrategy() && !MicrosoftLiveService.sharedInstance().isEnabled()) {
            Log.e(this, "Missing Microsoft Live Service, see MicrosoftLiveService.java for inclusion instructions");
        }
    }
}
