package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.LinkedInLogin;
import com.selbero.azimov.util.Log;

import java.util.Map;

import org.scribe.model.OAuthConstants;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

/**
 * LinkedIn sign-in (OAuth 1.0a through scribe), profile, connections and invitations. Signing in
 * posts a {@link LinkedInLogin} on the bus, which runs the OAuth dialog; the access token is then
 * kept in the global preferences.
 * <p>
 * Stand-in: LinkedIn's service is not reachable from this build. The OAuth service grants tokens
 * at once (its authorization URL is already the callback), the profile and connections are the
 * identity configured in settings (see {@link SocialNetwork}) and invitations send nothing.
 */
public final class LinkedIn {
    private static final String TAG = "LinkedIn";
    private static final String CALLBACK_URL = "http://oauth-callback.example";
    private static final String PREF_ACCESS_TOKEN = "linkedin_access_token";
    private static final String PREF_ACCESS_SECRET = "linkedin_access_secret";

    private LinkedIn() {
    }

    public static OAuthService getOAuthService() {
        return new StandInOAuthService();
    }

    public static void saveLinkedInAccessTokenInPrefs(@NonNull Token accessToken) {
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        prefs.put(PREF_ACCESS_TOKEN, accessToken.getToken());
        prefs.put(PREF_ACCESS_SECRET, accessToken.getSecret());
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(PrefsGlobal.getInstance().get(PREF_ACCESS_TOKEN, null));
    }

    public static void logout(Context context) {
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        prefs.remove(PREF_ACCESS_TOKEN);
        prefs.remove(PREF_ACCESS_SECRET);
    }

    /**
     * Runs the listener at once when signed in, otherwise after the OAuth dialog (true, false, or
     * null when cancelled).
     */
    private static void login(@NonNull OnFinishListener then) {
        if (isLoggedIn()) {
            then.onFinish(true);
        } else {
            BusProvider.post(new LinkedInLogin(then));
        }
    }

    /**
     * Signs in and stores the user's LinkedIn id and email for the Eventbase sign-in.
     */
    public static void getLinkedInEmailAndId(final OnFinishListener listener) {
        login(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && success) {
                    listener.onFinish(SocialNetwork.LINKEDIN.saveIdentity(PrefsGlobal.getInstance().get(PREF_ACCESS_TOKEN, null)));
                } else {
                    listener.onFinish(success);
                }
            }
        });
    }

    public static void getLinkedInProfile(final OnSocialNetworkProfileListener listener) {
        login(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                Map<String, String> profile = SocialNetwork.LINKEDIN.getProfile();
                if (success == null) {
                    listener.onSocialNetworkProfileCancel();
                } else if (!success || profile == null) {
                    listener.onSocialNetworkProfileFail("No LinkedIn profile");
                } else {
                    listener.onSocialNetworkProfileSuccess(profile);
                }
            }
        });
    }

    /**
     * Gives the picture URLs (small, big) of the user's profile.
     */
    public static void getLinkedInPictureUrl(Activity activity, final OnFinishResultListener<Pair<String, String>> listener) {
        login(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                Map<String, String> profile = SocialNetwork.LINKEDIN.getProfile();
                if (success == null || !success || profile == null) {
                    listener.onFinish(success == null ? null : false, null);
                } else {
                    listener.onFinish(true, new Pair<>(profile.get("picture_url"), profile.get("picture_big_url")));
                }
            }
        });
    }

    public static void getLinkedInFriends(final OnFriendsResultListener listener) {
        login(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success == null || !success) {
                    listener.onFriendsResultFail(null);
                    return;
                }
                try {
                    listener.onFriendsResultLoad(SocialNetwork.LINKEDIN.getFriends());
                } catch (Exception e) {
                    Log.e(TAG, "getLinkedInFriends", e);
                    listener.onFriendsResultFail(e.getMessage());
                }
            }
        });
    }

    /**
     * Signs in when needed, then reloads the matches, which the server recommends from the
     * LinkedIn profile and connections.
     */
    public static void getLinkedInFriendsAndProfile() {
        login(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && success) {
                    new MatchesApi().getMatches();
                }
            }
        });
    }

    /**
     * The stand-in sends no invitation and reports it as sent.
     */
    public static void inviteFriendToShareHisSchedule(Activity activity, ShareMySchedule.Friend friend,
                                                      OnFinishListener listener) {
        Log.i(TAG, "inviteFriendToShareHisSchedule " + friend);
        listener.onFinish(true);
    }

    /**
     * Stand-in OAuth 1.0a service: tokens are granted without contacting LinkedIn.
     */
    private static class StandInOAuthService implements OAuthService {
        private static final String REQUEST_TOKEN = "standin-request-token";
        private static final String VERIFIER = "standin-verifier";

        @Override
        public Token getRequestToken() {
            return new Token(REQUEST_TOKEN, "standin-request-secret");
        }

        @Override
        public Token getAccessToken(Token requestToken, Verifier verifier) {
            return new Token("standin-access-token", "standin-access-secret");
        }

        @Override
        public void signRequest(Token accessToken, OAuthRequest request) {
            request.addOAuthParameter(OAuthConstants.TOKEN, accessToken.getToken());
        }

        @Override
        public String getVersion() {
            return "1.0";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return CALLBACK_URL + "?" + OAuthConstants.TOKEN + "=" + requestToken.getToken()
                    + "&" + OAuthConstants.VERIFIER + "=" + VERIFIER;
        }
    }
}
