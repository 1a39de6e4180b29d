package com.selbero.azimov.view;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.TagImpl;
import com.selbero.azimov.util.Util;

/**
 * A tag shown as a small chip of text.
 */
public class TagView extends TextView {

    protected final TagImpl mTag;

    /**
     * The screen the tag is on, for analytics.
     */
    protected final Nav mNav;

    private final View.OnClickListener mOnClickListener;

    /**
     * @param tag             the tag to show
     * @param nav             the screen the tag is on
     * @param onClickListener called when the tag is tapped, may be null
     */
    public TagView(TagImpl tag, Nav nav, View.OnClickListener onClickListener) {
        super(Controller.getContext());
        mTag = tag;
        mNav = nav;
        mOnClickListener = onClickListener;

        int horizontal = Util.dpToPixel(8);
        int vertical = Util.dpToPixel(4);
        setPadding(horizontal, vertical, horizontal, vertical);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        theme();
        setText();

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TagView.this.onClick();
            }
        });
    }

    /**
     * Styles the chip; subclasses set their own background.
     */
    protected void theme() {
    }

    protected String getTagText() {
        return mTag == null ? "" : mTag.getName();
    }

    /**
     * Shows getTagText().
     */
    protected void setText() {
        setText(getTagText());
    }

    protected void onClick() {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
    }
}
