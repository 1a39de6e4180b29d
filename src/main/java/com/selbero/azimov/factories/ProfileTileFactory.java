/*
 * Builds the list of profile tiles from a JSON array stored in settings under
 * CONFIG_my_profile_tile, falling back to five built-in tiles when nothing usable is parsed.
 * getTiles walks the array and hands each object to parseTile. parseTile resolves a Type either
 * from an explicit type name or from the tile's link path, constructs the matching tile and
 * applies the optional title colour, icon and login flag. Entries that cannot be resolved are
 * skipped rather than failing the list.
 */
package com.selbero.azimov.factories;

import android.content.Context;
import android.text.TextUtils;

import com.pritelor.core.util.JsonUtil;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.model.BarcodeCode39Tile;
import com.selbero.azimov.model.InboxTile;
import com.selbero.azimov.model.LeadAddTile;
import com.selbero.azimov.model.LeadListTile;
import com.selbero.azimov.model.NoteTile;
import com.selbero.azimov.model.QRTile;
import com.selbero.azimov.model.SettingTile;
import com.selbero.azimov.model.WebsiteTile;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTileFactory {

    private static final String TAG = "ProfileTileFactory";

    /**
     * Tile kinds accepted in the type field and matched case-insensitively by name, e.g.
     * "qr_viewer" becomes QR_VIEWER.
     */
    public enum Type {
        LEAD_LIST,
        LEAD_ADD,
        NOTES,
        INBOX,
        SETTINGS,
        WEBSITE,
        QR_VIEWER,
        BARCODE_CODE_39
    }

    /**
     * @return list of my profile tiles to display in my profile
     */
    public static List<ProfileTile> getTiles() {
        // A missing setting defaults to an empty JSON array, which yields no tiles and triggers
        // the defaults.
        final String myProfileTilesCfg = Settings.getString("CONFIG_my_profile_tile", "[]");
        List<ProfileTile> myProfileTiles = new ArrayList<>();
        // A JSONException, such as a tile lacking a title, ends the loop; tiles added before it
        // are kept.
        try {
            final JSONArray tilesArray = new JSONArray(myProfileTilesCfg);
            for (int i = 0; i < tilesArray.length(); i++) {
                final JSONObject tileInfo = tilesArray.getJSONObject(i);
                final ProfileTile myProfileTile = parseTile(tileInfo);
                if (myProfileTile != null) {
                    myProfileTiles.add(myProfileTile);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "getMyProfileTiles", e);
        }

        // Default/Fallback
        if (myProfileTiles.isEmpty()) {
            // Defaults are used only when no tile survived, not after a partial parse failure that
            // left some tiles.
            myProfileTiles = getDefaultTiles();
        }

        return myProfileTiles;
    }

    /**
     * @return the default tiles
     */
    private static List<ProfileTile> getDefaultTiles() {
        // Titles come from string resources resolved with the Controller instance as context, in
        // the order add lead, leads, notes, inbox, settings.
        final Context ctx = Controller.getInstance();
        List<ProfileTile> defaults = new ArrayList<>();
        defaults.add(new LeadAddTile(ctx.getString(R.string.attendee_my_profile_add_lead)));
        defaults.add(new LeadListTile(ctx.getString(R.string.attendee_my_profile_leads)));
        defaults.add(new NoteTile(ctx.getString(R.string.attendee_my_profile_notes)));
        defaults.add(new InboxTile(ctx.getString(R.string.attendee_my_profile_inbox)));
        defaults.add(new SettingTile(ctx.getString(R.string.attendee_my_profile_settings)));
        return defaults;
    }

    /**
     * getString throws JSONException when title is absent, and the exception propagates to
     * getTiles.
     */
    private static ProfileTile parseTile(JSONObject jsonObject) throws JSONException {
        final String title = jsonObject.getString("title");

        final String typeName = JsonUtil.nullString(jsonObject, "type");
        Type type = null;
        if (typeName != null) {
            try {
                // An unknown name throws IllegalArgumentException and leaves type null, so the url
                // rules below can still assign one.
                type = Type.valueOf(typeName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // Do nothing
            }
        }

        // link_url takes priority; url is read only when link_url is missing or empty.
        String linkUrl = JsonUtil.nullString(jsonObject, "link_url");
        if (TextUtils.isEmpty(linkUrl)) {
            linkUrl = JsonUtil.nullString(jsonObject, "url");
        }

        // A url-derived type applies only when there is no valid explicit type, e.g.
        // {"title":"Mail","url":"/inbox"} becomes INBOX, while any path not listed becomes
        // WEBSITE.
        if (type == null && linkUrl != null) {
            // Automatically assign the type based on the relative url path
            if (linkUrl.equals("/inbox")) {
                type = Type.INBOX;
            } else if (linkUrl.equals("/notes")) {
                type = Type.NOTES;
            } else if (linkUrl.equals("/qr_viewer")) {
                type = Type.QR_VIEWER;
            } else if (linkUrl.equals("/settings")) {
                type = Type.SETTINGS;
            } else {
                type = Type.WEBSITE;
            }
        }

        ProfileTile profileTile = null;
        if (type == null) {
            // Neither type nor url resolved, so the entry yields null and getTiles drops it.
            Log.e(TAG, "Invalid profile tile type: " + typeName);
        } else {
            switch (type) {
                case SETTINGS:
                    profileTile = new SettingTile(title);
                    break;
                case INBOX:
                    profileTile = new InboxTile(title);
                    break;
                case NOTES:
                    profileTile = new NoteTile(title);
                    break;
                case LEAD_ADD:
                    profileTile = new LeadAddTile(title);
                    break;
                case LEAD_LIST:
                    profileTile = new LeadListTile(title);
                    break;
                case QR_VIEWER:
                    profileTile = new QRTile(title);
                    break;
                case BARCODE_CODE_39:
                    profileTile = new BarcodeCode39Tile(title);
                    break;
                case WEBSITE:
                    // An explicit WEBSITE type with no url returns early, skipping the colour,
                    // icon and login settings.
                    if (!TextUtils.isEmpty(linkUrl)) {
                        profileTile = new WebsiteTile(title, linkUrl);
                    } else {
                        // Can't be a website tile type without a link url
                        return null;
                    }
                    break;
            }
            // optString gives an empty string when titleColor is absent, leaving the colour unset;
            // a null result from parseHexaColor also leaves it unset.
            final String titleColorHex = jsonObject.optString("titleColor");
            if (!TextUtils.isEmpty(titleColorHex)) {
                Integer titleColor = ViewUtil.parseHexaColor(titleColorHex, null);
                if (titleColor != null) {
                    profileTile.setTitleColor(titleColor);
                }
            }
            // thumb-android names an icon resource; when it is absent or empty, setIconResName is
            // not called.
            final String iconResName = jsonObject.optString("thumb-android");
            if (!TextUtils.isEmpty(iconResName)) {
                profileTile.setIconResName(iconResName);
            }
            // needs_login defaults to false when absent.
            profileTile.setNeedsLogin(jsonObject.optBoolean("needs_login", false));
        }

        return profileTile;
    }


}
