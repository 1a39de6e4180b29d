/*
 * A square match card showing an image, title, phase text, category colour divider and favourite
 * toggle. The MatchView constructor calls init to inflate, bind and theme the views. setMatch then
 * calls populateView to fill them. onMeasure forces the height to equal the width.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.MatchDescription;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Match description view.
 */
public class MatchDescriptionView extends MatchView {

    /**
     * Image view for match image.
     */
    private ImageView mImgEvent;

    /**
     * Text view for match title.
     */
    private TextView mTxtTitle;

    /**
     * Text view for match phase.
     */
    private TextView mTxtMessage;

    /**
     * Favorite view used for match schedule interests.
     */
    private FavoriteView mFavorite;

    /**
     * A view for displaying category color.
     */
    private View mColorDivider;

    /**
     * @param activity The parent activity
     * @param nav The parent view nav
     */
    public MatchDescriptionView(Activity activity, Nav nav) {
        // The superclass constructor calls init. That works only because these fields have no
        // initialisers; adding one would overwrite what init assigned.
        super(activity, nav);
    }

    @Override
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.row_match_event, this, true);

        mImgEvent = (ImageView) findViewById(R.id.img_event);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtMessage = (TextView) findViewById(R.id.txt_message);
        mFavorite = (FavoriteView) findViewById(R.id.favorite);
        mColorDivider = findViewById(R.id.view_color_divider);
        theme();
    }

    /**
     * Styles (themes) the view.
     */
    private void theme() {
        // 5 dp of padding on every side, converted to pixels.
        int p5 = Util.dpToPixel(5);
        setPadding(p5, p5, p5, p5);
        mTxtMessage.setBackgroundResource(R.color.bg_match_description_description);
        mTxtMessage.setTextColor(getResources().getColor(R.color.txt_match_description_description));
    }

    /**
     * Throws ClassCastException if setMatch was given a match that is not a MatchDescription.
     */
    @Override
    public MatchDescription getMatch() {
        return (MatchDescription) mMatch;
    }

    @Override
    protected void populateView() {
        ImageUtil.PopulateImageView.with(mImgEvent, mMatch.getPictureUrl())
                .placeholder(ViewUtil.PLACEHOLDER_TYPE.GENERIC)
                .run();
        // Empty base name and no separator. FavoriteView casts the activity to FragmentActivity,
        // so mActivity must be one.
        mFavorite.initFavoriteViewWith(mMatch.getDataObject(), "", mActivity, false);
        mTxtTitle.setText(mMatch.getTitle());
        mTxtMessage.setText(getMatch().getPhase());
        mColorDivider.setBackgroundColor(getMatch().getDividerColor());
    }

    /**
     * Both dimensions use the width's size with EXACTLY. For example, a 300 px width gives a
     * 300×300 view, whatever height the parent offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }
}
