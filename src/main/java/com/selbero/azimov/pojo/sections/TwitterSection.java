package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;

/**
 * The session's hashtag (the "hashtag" option, else the object's hashtag column); tapping it opens
 * the Twitter search for it in the in-app browser.
 */
public class TwitterSection extends BaseDetailsSection {

    public TwitterSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(Context context) {
        String hashtag = fill(context, getOption("hashtag"));
        if (TextUtils.isEmpty(hashtag)) {
            hashtag = value(context, "hashtag");
        }
        if (TextUtils.isEmpty(hashtag)) {
            return null;
        }
        if (!hashtag.startsWith("#")) {
            hashtag = "#" + hashtag;
        }
        return makeRow(context, hashtag, null,
                open(new Nav("https://twitter.com/search?q=" + Uri.encode(hashtag))));
    }
}
