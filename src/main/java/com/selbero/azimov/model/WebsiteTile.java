package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile opening a link: an app path such as "/schedule", or a web page for an http url.
 */
public class WebsiteTile extends BaseProfileTile {

    private final String mLinkUrl;

    public WebsiteTile(String title, String linkUrl) {
        super(title);
        mLinkUrl = linkUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    @Override
    public Nav getNav() {
        return new Nav(mLinkUrl);
    }
}
