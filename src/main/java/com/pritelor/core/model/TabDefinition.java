package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;

import org.json.JSONObject;

/**
 * One tab of the "my favorites" screen: which object types it lists and how many favorite
 * degrees they have. Read from the event setting CONFIG_favorite_tabs, a JSON array of
 * {"type": "favorite"|"note", "types": ["e", ...], "max_degree": 2}; max_degree is the number of
 * degrees, "not a favourite" (0) included.
 */
public class TabDefinition {

    public enum Type {
        TAB_TYPE_FAVORITE,
        TAB_TYPE_NOTE
    }

    private final Type mType;
    private final String[] mTypes;
    private final int mMaxFavoriteDegree;

    public TabDefinition(@NonNull Type type, @NonNull String[] types, int maxFavoriteDegree) {
        mType = type;
        mTypes = types;
        mMaxFavoriteDegree = maxFavoriteDegree;
    }

    @NonNull
    static TabDefinition fromJso(@Nullable JSONObject jso) {
        Type type = "note".equals(JsonUtil.nullString(jso, "type")) ? Type.TAB_TYPE_NOTE : Type.TAB_TYPE_FAVORITE;
        int maxDegree = JsonUtil.nullInt(jso, "max_degree");
        return new TabDefinition(type, JsonUtil.stringArray(JsonUtil.nullJsa(jso, "types")),
                maxDegree > 0 ? maxDegree : KV.CONFIG_favorite_degree_max());
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    /**
     * @return the details display types listed in the tab
     */
    @NonNull
    public String[] getTypes() {
        return mTypes;
    }

    public int getMaxFavoriteDegree() {
        return mMaxFavoriteDegree;
    }
}
