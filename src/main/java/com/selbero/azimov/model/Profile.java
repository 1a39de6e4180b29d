/*
 * Holds the logged-in user's name and two photo URLs, fixed at construction and returned as given,
 * with no null checks.
 */
package com.selbero.azimov.model;

/**
 * Name and pictures shown for the logged in user.
 */
public class Profile {

    private final String mName;
    private final String mPhotoUrl;
    private final String mPhotoBigUrl;

    public Profile(String name, String photoUrl, String photoBigUrl) {
        mName = name;
        mPhotoUrl = photoUrl;
        mPhotoBigUrl = photoBigUrl;
    }

    public String getName() {
        return mName;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public String getPhotoBigUrl() {
        return mPhotoBigUrl;
    }
}
