package com.pritelor.core.auth;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Attendee;

/**
 * Import or export of the user's attendee profile. An export carries the tags to sync; an import
 * can be limited to the picture.
 */
public class ActionAttendeeProfile extends AuthAction {
    private final String[] mSyncTags;
    private final boolean mImportOnlyImage;

    public ActionAttendeeProfile(@Nullable Activity activity, Type type, @Nullable Attendee attendee,
                                 @Nullable String[] syncTags, boolean importOnlyImage,
                                 @Nullable IListener listener) {
        super(activity, type, attendee, listener);
        mSyncTags = syncTags;
        mImportOnlyImage = importOnlyImage;
    }

    @Nullable
    public String[] getSyncTags() {
        return mSyncTags;
    }

    public boolean getImportOnlyImage() {
        return mImportOnlyImage;
    }
}
