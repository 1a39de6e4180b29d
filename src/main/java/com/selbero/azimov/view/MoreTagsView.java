package com.selbero.azimov.view;

import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.EllipseHolder;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.TagImpl;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ReplaceInfoUtil;

public class MoreTagsView extends TagView implements EllipseHolder {

    /**
     * The number of more tags there are.
     */
    private int mCount;

    private Attendee mAttendee;

    /**
     * @param attendee The attendee these tags are associated with
     * @param count The number of tags this represents
     * @param nav The nav used for analytics tracking
     */
    public MoreTagsView(Attendee attendee, int count, Nav nav) {
        // The tag text comes from the first attendee's serial. A later setAttendee does not change
        // it.
        super(new TagImpl("" + attendee.serial()), nav, null);
        mCount = count;
        setText();

        mAttendee = attendee;
    }

    public void setAttendee(Attendee att) {
        mAttendee = att;
    }

    @Override
    protected void theme() {
        setBackgroundResource(R.drawable.tag_more_bg);
    }

    @Override
    protected String getTagText() {
        // A count of 3 shows as "3+".
        return mCount + "+";
    }

    @Override
    protected void onClick() {
        Analytics.getInstance().trackEvent(mNav, "Tag Ellipse Clicked", null);
        // Posts the current attendee, which setAttendee may have replaced.
        ReplaceInfoUtil.post(mAttendee);
    }

    @Override
    public void setEllipseSize(int size) {
        // Updates the count and refreshes the shown text in one step.
        mCount = size;
        setText();
    }

    @Override
    public View getView() {
        return this;
    }
}
