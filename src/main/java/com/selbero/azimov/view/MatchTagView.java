/*
 * Shows one match as a vertical card: a square attendee picture centred above a title of at most
 * two lines. init builds the views and keeps them in fields. populateView later fills them from
 * the inherited mMatch and loads the picture with the attendee placeholder type.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * A TAG match: the recommended attendee's picture above the match title.
 */
public class MatchTagView extends MatchView {

    private ImageView mImgPicture;
    private TextView mTxtTitle;

    public MatchTagView(Activity activity, Nav nav) {
        // MatchView's constructor calls init(); the fields have no initialisers so its values stay
        super(activity, nav);
    }

    @Override
    protected void init() {
        // 5dp of padding goes around the card and between the picture and the title.
        int p5 = Util.dpToPixel(5);
        setPadding(p5, p5, p5, p5);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        mImgPicture = new AzimovImageView(getContext());
        mImgPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The picture is a fixed 80dp square, cropped to fill it.
        int size = Util.dpToPixel(80);
        content.addView(mImgPicture, new LinearLayout.LayoutParams(size, size));

        mTxtTitle = new AzimovTextView(getContext());
        mTxtTitle.setGravity(Gravity.CENTER);
        mTxtTitle.setMaxLines(2);
        mTxtTitle.setPadding(0, p5, 0, 0);
        content.addView(mTxtTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void populateView() {
        // Relies on init having run, since mImgPicture and mTxtTitle are assigned only there.
        ImageUtil.PopulateImageView.with(mImgPicture, mMatch.getPictureUrl())
                .placeholder(ViewUtil.PLACEHOLDER_TYPE.ATTENDEE)
                .run();
        mTxtTitle.setText(mMatch.getTitle());
    }
}
