/*
 * Fills placeholder tokens in a link with the current attendee's identity and stored external auth
 * values. replaceInUrl runs four token passes through replaceExternalAuthValue, each on the output
 * of the one before. A token with a value is swapped for the URI-encoded value; a token with no
 * value has its query parameter dropped by removeParamInUrl.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.services.AttendeeApi;

import java.util.Iterator;
import java.util.Set;

public class UrlAuthReplacer {

    public UrlAuthReplacer() {

    }

    /**
     * Each pass sees the link as changed by the pass before it.
     */
    public String replaceInUrl(Context context, String linkOrig) {
        linkOrig = replaceExternalAuthValue(linkOrig, "{:user.Id:}",
                String.valueOf(AttendeeApi.getInstance().getCurrentAttendeeId()));
        linkOrig = replaceExternalAuthValue(linkOrig, "{:user.original_serial:}",
                AttendeeApi.getInstance().getCurrentAttendeeOriginalSerial(Controller.getContext()));
        linkOrig = replaceExternalAuthValue(linkOrig, "{:client_auth_token:}",
                Product.sharedInstance().getPrefExterToken());
        linkOrig = replaceExternalAuthValue(linkOrig, "{:client_auth_user_id:}",
                Product.sharedInstance().getPrefExterUserId());

        return linkOrig;
    }

    protected String replaceExternalAuthValue(String linkOrig, String toReplace, String value) {
        if (linkOrig.contains(toReplace)) {
            if (!TextUtils.isEmpty(value)) {
                // All occurrences are replaced, and the value is URI-encoded, so a space becomes
                // %20.
                linkOrig = linkOrig.replace(toReplace, Uri.encode(value));
            }
            // If we do not have a value, just remove the parameter.
            else {
                linkOrig = removeParamInUrl(linkOrig, toReplace);
            }
        }
        return linkOrig;
    }

    /**
     * Removes the first query parameter whose decoded value equals keyValue exactly, such as
     * "{:user.Id:}".
     */
    private String removeParamInUrl(String link, String keyValue) {
        Uri uri = Uri.parse(link);
        Set<String> queryParams = uri.getQueryParameterNames();
        // With no query there is no parameter to drop, so the token stays in the link.
        if (queryParams == null || queryParams.isEmpty()) {
            return link;
        }
        for (String queryParamName : queryParams) {
            String queryParamValue = uri.getQueryParameter(queryParamName);
            if (queryParamValue != null && queryParamValue.equals(keyValue)) {
                link = link.replace("&" + queryParamName + "=" + keyValue, "");
                link = link.replace("?" + queryParamName + "=" + keyValue + "&", "?");
                link = link.replace("?" + queryParamName + "=" + keyValue, "");
                // Only the first matching parameter is removed.
                break;
            }
        }
        return link;
    }

}
