/*
 * Presents an optional DataObject under its own local display values. Each display getter returns
 * the local field when it is set and otherwise asks the wrapped object, and so passes straight
 * through when nothing has been set. For example, after setName("A") getName returns "A"; after
 * setName(null) it returns the wrapped object's name again. The wrapper has no table, type name or
 * original-serial lookup of its own, and existsInDb defers to the wrapped object. Both
 * constructors mark it hydrated, so the getters are used without a database load.
 */
package com.pritelor.core.model;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public class DataWrapper extends DataObject {
    /**
     * Null when the String constructor is used, or when null is passed to the other one; every
     * fallback and delegate checks for this.
     */
    private final DataObject mObj;

    protected String mName = null;
    protected String mSubtitle = null;
    protected String mLinkUrl = null;
    protected String mMusicLink = null;
    protected String mVideoLink = null;

    protected String mPictureUrl = null;
    protected String mPictureBigUrl = null;

    protected String mLeftImageUrl = null;
    protected String mTopRightImageUrl = null;
    protected String mTopRightImageBigUrl = null;
    protected String mPictureOverlayUrl = null;
    protected String mTilesBgUrl = null;
    protected String mDisplayStyle = null;

    protected boolean mIsActive = false;

    protected JSONObject mProperties = null;
    protected int mAccess = 0;

    /**
     * With no wrapped object, each getter returns only its local value, or null, false or 0 when
     * that value is unset.
     */
    public DataWrapper(String uid) {
        super(uid, null);
        mObj = null;
        mHydrated = true; // nothing to load; the default getters can be used directly
    }

    public DataWrapper(DataObject obj) {
        // A null obj gives the wrapper a null uid rather than throwing.
        super(obj == null ? null : obj.getUid(), null);
        mObj = obj;
        mHydrated = true; // nothing to load; the default getters can be used directly
    }

    @Override
    public String getDbTableName() {
        return null;
    }

    @Override
    public String getDbTypeName() {
        return null;
    }

    @Override
    public boolean existsInDb(String uid) {
        // False whenever there is no wrapped object, whatever uid is passed.
        return mObj != null && mObj.existsInDb(uid);
    }

    @Override
    public String getUidForOriginalSerial(String originalSerial) {
        return null;
    }


    public DataObject getObj() {
        return mObj;
    }


    @Override
    public @Nullable String getName() {
        // Only null counts as "not set", so an empty string set through setName still hides the
        // wrapped object's name. The same rule holds for the other String getters below.
        return mName == null && mObj != null ? mObj.getName() : mName;
    }

    public void setName(@Nullable String name) {
        mName = name;
    }

    @Override
    public @Nullable String getSubtitle() {
        return mSubtitle == null && mObj != null ? mObj.getSubtitle() : mSubtitle;
    }

    public void setSubtitle(@Nullable String subtitle) {
        mSubtitle = subtitle;
    }

    @Override
    public @Nullable String getLinkUrl() {
        return mLinkUrl == null && mObj != null ? mObj.getLinkUrl() : mLinkUrl;
    }

    public void setLinkUrl(@Nullable String linkUrl) {
        mLinkUrl = linkUrl;
    }

    @Override
    public @Nullable String getMusicLink() {
        return mMusicLink == null && mObj != null ? mObj.getMusicLink() : mMusicLink;
    }

    public void setMusicLink(@Nullable String musicLink) {
        mMusicLink = musicLink;
    }

    @Override
    public @Nullable String getVideoLink() {
        return mVideoLink == null && mObj != null ? mObj.getVideoLink() : mVideoLink;
    }

    public void setVideoLink(@Nullable String videoLink) {
        mVideoLink = videoLink;
    }

    @Override
    public @Nullable String getPictureUrl() {
        return mPictureUrl == null && mObj != null ? mObj.getPictureUrl() : mPictureUrl;
    }

    public void setPictureUrl(@Nullable String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    @Override
    public @Nullable String getPictureBigUrl() {
        return mPictureBigUrl == null && mObj != null ? mObj.getPictureBigUrl() : mPictureBigUrl;
    }

    public void setPictureBigUrl(@Nullable String pictureBigUrl) {
        mPictureBigUrl = pictureBigUrl;
    }

    @Override
    public @Nullable String getLeftImageUrl() {
        return mLeftImageUrl == null && mObj != null ? mObj.getLeftImageUrl() : mLeftImageUrl;
    }

    public void setLeftImageUrl(@Nullable String leftImageUrl) {
        mLeftImageUrl = leftImageUrl;
    }

    @Override
    public @Nullable String getTopRightImageUrl() {
        return mTopRightImageUrl == null && mObj != null ? mObj.getTopRightImageUrl() : mTopRightImageUrl;
    }

    public void setTopRightImageUrl(@Nullable String topRightImageUrl) {
        mTopRightImageUrl = topRightImageUrl;
    }

    @Override
    public @Nullable String getTopRightImageBigUrl() {
        return mTopRightImageBigUrl == null && mObj != null ? mObj.getTopRightImageBigUrl() : mTopRightImageBigUrl;
    }

    public void setTopRightImageBigUrl(@Nullable String topRightImageBigUrl) {
        mTopRightImageBigUrl = topRightImageBigUrl;
    }

    @Override
    public @Nullable String getPictureOverlayUrl() {
        return mPictureOverlayUrl == null && mObj != null ? mObj.getPictureOverlayUrl() : mPictureOverlayUrl;
    }

    public void setPictureOverlayUrl(@Nullable String pictureOverlayUrl) {
        mPictureOverlayUrl = pictureOverlayUrl;
    }

    @Override
    public @Nullable String getTilesBgUrl() {
        return mTilesBgUrl == null && mObj != null ? mObj.getTilesBgUrl() : mTilesBgUrl;
    }

    public @Nullable void setTilesBgUrl(@Nullable String tilesBgUrl) {
        mTilesBgUrl = tilesBgUrl;
    }

    @Override
    public @Nullable DataObject getTopFilter() {
        // No local override exists for the top filter or the header and cell settings below; these
        // always defer to the wrapped object, and return null or false without one.
        return mObj == null ? null : mObj.getTopFilter();
    }

    @Override
    public @Nullable String getDisplayStyle() {
        return mDisplayStyle == null && mObj != null ? mObj.getDisplayStyle() : mDisplayStyle;
    }

    public @Nullable void setDisplayStyle(@Nullable String displayStyle) {
        mDisplayStyle = displayStyle;
    }

    @Override
    public @Nullable DataObject getHeaderParentObj() {
        return mObj == null ? null : mObj.getHeaderParentObj();
    }

    @Override
    public boolean getHeaderShowParentObj() {
        return mObj != null && mObj.getHeaderShowParentObj();
    }


    @Override
    public boolean getCellShowTopRightImage() {
        return mObj != null && mObj.getCellShowTopRightImage();
    }


    /**
     * Active state and properties exist only on the wrapper and never fall back to the wrapped
     * object.
     */
    public boolean isActive() {
        return mIsActive;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public @Nullable JSONObject getProperties() {
        return mProperties;
    }

    public void setProperties(@Nullable JSONObject properties) {
        mProperties = properties;
    }

    @Override
    public int getAccess() {
        // Here 0 means "unset". For example, with mAccess 0 and a wrapped object whose access is
        // 2, the result is 2; after setAccess(5) it is 5. Calling setAccess(0) brings back the
        // wrapped value, so the wrapper cannot force an access of 0 over a wrapped object.
        return mAccess == 0 && mObj != null ? mObj.getAccess() : mAccess;
    }

    public void setAccess(int access) {
        this.mAccess = access;
    }
}
