package com.pritelor.core.model;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.Authority;
import com.pritelor.core.util.JsonUtil;
import com.selbero.azimov.enums.DataObjectStatus;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.fragments.FeedbackList_F;
import com.selbero.azimov.interfaces.AccessRestrictionValidator;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.pojo.EventWithRestriction;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeApiWithFacebook;
import com.selbero.azimov.services.AttendeeApiWithLinkedIn;
import com.selbero.azimov.services.AttendeeApiWithUsernamePassword;
import com.selbero.azimov.services.GetSeatsRequest;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncRegisterForSessions;
import com.selbero.azimov.util.UrlAuthReplacer;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The product (the branded build of the app) and the parts it plugs into the core. Its identity
 * is the configuration string "product_id" (read like every ConfigReader value); secrets are the
 * configuration strings named after their getters. A product with custom behaviour subclasses
 * this and is installed before first use with setInstance.
 */
public class Product {

    private static final String PRODUCT_GARTNER = "gartner";
    private static final String PRODUCT_CISCO = "cisco";
    private static final String PRODUCT_OREILLY = "oreilly";
    private static final String PRODUCT_TEST_SINGLE = "test_single";

    private static Product sInstance;

    @NonNull
    public static synchronized Product getInstance() {
        if (sInstance == null) {
            sInstance = new Product();
        }
        return sInstance;
    }

    @NonNull
    public static Product sharedInstance() {
        return getInstance();
    }

    public static synchronized void setInstance(@NonNull Product product) {
        sInstance = product;
    }

    protected Product() {
    }

    // region Identity

    @Nullable
    public String getProductId() {
        return ConfigReader.getConfigurationsString("product_id");
    }

    private boolean isProduct(@NonNull String id) {
        return id.equalsIgnoreCase(getProductId());
    }

    public boolean isGartner() {
        return isProduct(PRODUCT_GARTNER);
    }

    public boolean isCisco() {
        return isProduct(PRODUCT_CISCO);
    }

    public boolean isOreilly() {
        return isProduct(PRODUCT_OREILLY);
    }

    /**
     * The single-event test product always talks to the staging servers.
     */
    public boolean isTestSingle() {
        return isProduct(PRODUCT_TEST_SINGLE);
    }

    // endregion

    // region Behaviour

    /**
     * The local store and preferences are kept unencrypted by this product.
     */
    public boolean encryptsLocalStore() {
        return false;
    }

    /**
     * One login serves every event of the app.
     */
    public boolean loginIsPerPid() {
        return false;
    }

    public boolean isVotingEnabled() {
        return KV.CONFIG_voting_enabled();
    }

    @Nullable
    public String getSsoTokenEncryptionSecret() {
        return ConfigReader.getConfigurationsString("sso_token_encryption_secret");
    }

    @Nullable
    public String getUrlEncryptionSecret() {
        return ConfigReader.getConfigurationsString("url_encryption_secret");
    }

    @Nullable
    public String getImageUploadEncryptionSecret() {
        return ConfigReader.getConfigurationsString("image_upload_encryption_secret");
    }

    @Nullable
    public String debugDefaultUserName() {
        return ConfigReader.getConfigurationsString("debug_default_user_name");
    }

    @Nullable
    public String debugDefaultPassword() {
        return ConfigReader.getConfigurationsString("debug_default_password");
    }

    // endregion

    // region Plug-ins

    /**
     * No custom authority: the Eventbase authority serves everything.
     */
    @Nullable
    public Authority getCustomAuthority(@NonNull Auth auth) {
        return null;
    }

    /**
     * The attendee API of the configured login: LinkedIn, else Facebook, else user name and
     * password (the same order as the Eventbase authority's default strategy).
     */
    @NonNull
    public AttendeeApi getAttendeeApi() {
        if (KV.CONFIG_enable_linkedin_sync()) {
            return new AttendeeApiWithLinkedIn();
        } else if (KV.CONFIG_enable_fb_sync()) {
            return new AttendeeApiWithFacebook();
        }
        return new AttendeeApiWithUsernamePassword();
    }

    /**
     * No external attendee-list opt-in service: the opt-out flag of the login response is kept.
     */
    @Nullable
    public Object getExternalOptInApi() {
        return null;
    }

    /**
     * Same rule as the Eventbase authority: a user holding any permission named by the
     * restriction (a JSON object of permission names, or one name) is not restricted; otherwise
     * the access effect decides ("enable" and "visible" bits; empty means visible only).
     */
    @NonNull
    public AccessRestrictionValidator getAccessRestrictionValidator() {
        return new AccessRestrictionValidator() {
            @Override
            public DataObjectStatus valid(EventWithRestriction event) {
                Authority authority = Auth.sharedInstance().getDefaultAuthority();
                String restriction = event.getAccessRestriction();
                if (TextUtils.isEmpty(restriction)) {
                    return DataObjectStatus.ENABLED;
                }
                JSONObject names = JsonUtil.jso(restriction);
                JSONObject permissions = authority.currentCredentials().getUserPermissionsJso();
                if (permissions != null) {
                    if (names == null) {
                        if (JsonUtil.nullBoolean(permissions, restriction)) {
                            return DataObjectStatus.ENABLED;
                        }
                    } else {
                        for (Iterator<String> keys = names.keys(); keys.hasNext(); ) {
                            if (JsonUtil.nullBoolean(permissions, keys.next())) {
                                return DataObjectStatus.ENABLED;
                            }
                        }
                    }
                }
                String effect = event.getAccessEffect();
                int bits = TextUtils.isEmpty(effect) ? 2 : authority.parseAccessEffect(effect);
                if ((bits & 2) == 0) {
                    return DataObjectStatus.HIDDEN;
                }
                return (bits & 1) == 0 ? DataObjectStatus.DISABLED : DataObjectStatus.ENABLED;
            }
        };
    }

    /**
     * Registers the user for a session (or cancels it) with the registration service.
     */
    @NonNull
    public SyncRegisterForSessions getRegistrationApi() {
        return new SyncRegisterForSessions();
    }

    /**
     * Asks for the free seats of a session; the caller starts the request.
     */
    @NonNull
    public GetSeatsRequest getSeatRequest(@NonNull Context context, String sessionId,
                                          GetSeatsRequest.OnSeatsResultsListener listener) {
        return new GetSeatsRequest(context, sessionId, listener);
    }

    @NonNull
    public UrlAuthReplacer getUrlAuthReplacer() {
        return new UrlAuthReplacer();
    }

    @NonNull
    public Fragment getFeedbackList() {
        return new FeedbackList_F();
    }

    @NonNull
    public DetailsSectionFactory getDetailsSectionFactory(com.selbero.azimov.model.DataObject dataObject,
                                                          DetailsView view,
                                                          LoaderManager.LoaderCallbacks<Cursor> callback) {
        return new DetailsSectionFactory(dataObject, view, callback);
    }

    /**
     * The token of the external (SSO) sign-in, or null.
     */
    @Nullable
    public String getPrefExterToken() {
        return Sync.getExternalToken();
    }

    /**
     * The user id of the external (SSO) sign-in, or null.
     */
    @Nullable
    public String getPrefExterUserId() {
        return Sync.getExtPreferences().get("external_user_id", null);
    }

    // endregion
}
