package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.Match;
import com.selbero.azimov.model.DataObject;

/**
 * A recommended object with the phrase telling why, shown as a square tile (weight 1).
 */
public class MatchDescription implements Match {

    private final DataObject mDataObject;

    private final String mTitle;

    private final String mPictureUrl;

    private final String mPhrase;

    private final int mDividerColor;

    /**
     * @param dividerColor the color of the object's category, shown as a divider
     */
    public MatchDescription(DataObject dataObject, String title, String pictureUrl, String phrase,
            int dividerColor) {
        mDataObject = dataObject;
        mTitle = title;
        mPictureUrl = pictureUrl;
        mPhrase = phrase;
        mDividerColor = dividerColor;
    }

    @Override
    public Type getType() {
        return Type.PHRASE;
    }

    @Override
    public int getWeight() {
        return 1;
    }

    @Override
    public DataObject getDataObject() {
        return mDataObject;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getPhase() {
        return mPhrase;
    }

    public int getDividerColor() {
        return mDividerColor;
    }
}
