package com.selbero.azimov.model;

import android.support.v4.app.FragmentActivity;

import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * A "my profile" tile that opens the screen of its {@link #getNav()}, after a login when the tile
 * needs one.
 */
public abstract class BaseProfileTile implements ProfileTile {

    private final String mTitle;
    private Integer mTitleColor;
    private String mIconResName;
    private boolean mNeedsLogin;

    protected BaseProfileTile(String title) {
        mTitle = title;
    }

    /**
     * @return the screen the tile opens
     */
    public abstract Nav getNav();

    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the configured title colour, or null for the default
     */
    public Integer getTitleColor() {
        return mTitleColor;
    }

    @Override
    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    /**
     * @return the configured drawable name, or null for the default icon
     */
    public String getIconResName() {
        return mIconResName;
    }

    @Override
    public void setIconResName(String iconResName) {
        mIconResName = iconResName;
    }

    public boolean needsLogin() {
        return mNeedsLogin;
    }

    @Override
    public void setNeedsLogin(boolean needsLogin) {
        mNeedsLogin = needsLogin;
    }

    /**
     * Opens the tile's screen. A tile needing a login asks for it first and opens once logged in.
     */
    public void open(FragmentActivity activity) {
        if (mNeedsLogin && !AttendeeApi.getInstance().isLoggedIn()) {
            AttendeeApi.getInstance().login(activity, new AttendeeApi.OnAttendeeActivatedListener() {
                @Override
                public void onAttendeeActivated(boolean isProfileJustCreated) {
                    ReplaceInfoUtil.post(getNav());
                }

                @Override
                public void onFail() {
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            ReplaceInfoUtil.post(getNav());
        }
    }
}
