package com.pritelor.core.model;

import android.support.annotation.Nullable;

import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.StringUtil;

import java.io.File;

/**
 * A (PDF) document attached to an object, downloaded from its link url to a local file. It is not
 * kept in a table.
 */
public class Document extends DataObject {
    private static final String FOLDER = "documents";

    @Nullable
    private final String mName;
    @Nullable
    private final String mLinkUrl;

    public Document(@Nullable String uid, @Nullable String name, @Nullable String linkUrl) {
        super(uid, null);
        mName = name;
        mLinkUrl = linkUrl;
        mHydrated = true;
        mValid = true;
    }

    @Override
    @Nullable
    public String getName() {
        return mName;
    }

    @Override
    @Nullable
    public String getLinkUrl() {
        return mLinkUrl;
    }

    /**
     * Local file the document is downloaded to, named after the link url
     */
    @Nullable
    public File getPath() {
        File folder = FileUtil.getAppCacheFolder(Model.sharedInstance().getContext());
        if (folder == null || mLinkUrl == null) {
            return null;
        }
        folder = new File(folder, FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(this, Log.currentMethodName() + " could not create " + folder);
            return null;
        }
        return new File(folder, StringUtil.md5(mLinkUrl) + ".pdf");
    }
}
