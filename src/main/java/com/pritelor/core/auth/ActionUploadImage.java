/*
 * Carries an image file into an ACTION_IMAGE_SEND action that reports progress, then holds the
 * result. The upload handler fills the four picture fields through the setters, and callers read
 * them once the listener reports completion.
 */
package com.pritelor.core.auth;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Uploads an image file. On success the server's picture URLs and sizes are kept on the action.
 */
public class ActionUploadImage extends AuthAction {
    private final File mImagePath;
    /**
     * These four stay null until their setter is called; nothing here requires all four to be set
     * together.
     */
    private String mPictureUrl;
    private Point mPictureSize;
    private String mPictureBigUrl;
    private Point mPictureBigSize;

    public ActionUploadImage(@Nullable Activity activity, @NonNull File imagePath,
                             @Nullable IListener listener, @Nullable IProgressListener progress) {
        // No data object is attached; the file alone identifies what is sent.
        super(activity, Type.ACTION_IMAGE_SEND, null, listener, progress);
        mImagePath = imagePath;
    }

    @NonNull
    public File getImagePath() {
        return mImagePath;
    }

    @Nullable
    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setPictureUrl(@Nullable String pictureUrl) {
        mPictureUrl = pictureUrl;
    }

    @Nullable
    public Point getPictureSize() {
        return mPictureSize;
    }

    public void setPictureSize(@Nullable Point pictureSize) {
        mPictureSize = pictureSize;
    }

    @Nullable
    public String getPictureBigUrl() {
        return mPictureBigUrl;
    }

    public void setPictureBigUrl(@Nullable String pictureBigUrl) {
        mPictureBigUrl = pictureBigUrl;
    }

    @Nullable
    public Point getPictureBigSize() {
        return mPictureBigSize;
    }

    public void setPictureBigSize(@Nullable Point pictureBigSize) {
        mPictureBigSize = pictureBigSize;
    }
}
