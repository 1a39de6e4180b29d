package com.selbero.azimov.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ViewUtil;

/**
 * Custom LinearLayout showing a themed section header
 */
public class HeaderView extends LinearLayout {

    // TextView used for header item title
    private TextView txtTitle;

    // View that is inflated for this view
    private View mInflatedView;
    private final View mUnderline;

    // Context used for style fetching
    private Context mContext;

    /**
     * Constructor for the header view with theme parameters.
     * @param context The context to resolve resources with
     * @param title The title string to display
     * @param sidePadding The padding for left and right
     * @param themePrefix The theme prefix to apply themes.
     */
    public HeaderView(Context context, String title, int sidePadding, String themePrefix,
                      String themeSuffix) {
        super(context);

        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Styling the view to vertical
        setOrientation(LinearLayout.VERTICAL);

        // Inflate the view
        mInflatedView = (View)inflater.inflate(R.layout.section_header_merge, HeaderView.this, true);

        txtTitle = (TextView)mInflatedView.findViewById(R.id.detail_item_title);

        mUnderline = mInflatedView.findViewById(R.id.underline);

        styleSectionHeaderItem(title, sidePadding, themePrefix, themeSuffix);
    }

    public void showUnderline(boolean show) {
        mUnderline.setVisibility(ViewUtil.getVisibility(show));
    }

    /**
     * Padding is added to the current padding. With 8 already set and sidePadding 16, one call
     * gives 24 and a second call gives 40.
     */
    public void styleSectionHeaderItem(String title, int sidePadding,
            String themePrefix, String themeSuffix) {
        // Add the side padding
        mInflatedView.setPadding(mInflatedView.getPaddingLeft() + sidePadding,
                mInflatedView.getPaddingTop(),
                mInflatedView.getPaddingRight() + sidePadding,
                mInflatedView.getPaddingBottom());
        // Set background
        mInflatedView.setBackgroundResource(R.drawable.section_header_bg);

        // Apply the border
        Integer underlineColor = Theme.GetColor.with(mContext).prefix(themePrefix).res((R.color.section_header_underlineColor)).suffix(themeSuffix).getColor();
        // The Integer is unboxed here, so the theme lookup must not return null.
        mUnderline.setBackgroundColor(underlineColor);
        // The underline height comes from the header-height dimension, truncated to whole pixels,
        // so 1.5 becomes 1.
        mUnderline.getLayoutParams().height = Theme.GetDimension.with(mContext).prefix(themePrefix).res((R.dimen.section_header_height)).suffix(themeSuffix).getDimensionFloat().intValue();

        // Deside if we use title caps
        Integer sectionHeaderTextUppercase = Theme.GetDimension.with(mContext).prefix(themePrefix).res((R.integer.section_header_textUppercase)).suffix(themeSuffix).getDimensionInt();
        // Uppercasing happens only when the integer is exactly 1. In that case title must be
        // non-null.
        String text = (sectionHeaderTextUppercase == 1 ? title.toUpperCase() : title);

        Integer titleColor = Theme.GetColor.with(mContext).prefix(themePrefix).res((R.color.section_header_textColor)).suffix(themeSuffix).getColor();
        txtTitle.setTextColor(titleColor);

        // The integer resource is passed straight through as Gravity flags.
        txtTitle.setGravity(Theme.GetDimension.with(mContext).prefix(themePrefix).res((R.integer.section_header_textGravity)).suffix(themeSuffix).getDimensionInt());

        txtTitle.setText(text);

        // Make the header neither clickable nor focusable
        mInflatedView.setClickable(false);
        mInflatedView.setFocusable(false);
    }
}
