package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay.EStyle;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.util.ViewUtil;

/**
 * The header of a details screen: the object's name and subtitle, and for an event its time on the
 * category line. HEADER_CENTERED_TITLE uses the centered header layout.
 */
public class HeaderSectionImpl extends BaseDetailsSection {

    public HeaderSectionImpl(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    /**
     * The header is the title itself; no section title is shown above it.
     */
    @Override
    protected String getSectionTitle(Context context) {
        return null;
    }

    @Override
    protected View createContent(Context context) {
        View header = ViewUtil.makeHeaderItem(context, getHeaderType());
        TextView name = (TextView) header.findViewById(R.id.header_name);
        if (name != null) {
            name.setText(mDataObject.name());
        }
        TextView subtitle = (TextView) header.findViewById(R.id.subtitle);
        if (subtitle != null) {
            ViewUtil.setOrHideTextView(subtitle, value(context, "subtitle"));
        }
        TextView category = (TextView) header.findViewById(R.id.details_header_text_category);
        if (category != null) {
            ViewUtil.setOrHideTextView(category, getCategoryLine(context));
        }
        return header;
    }

    protected HeaderType getHeaderType() {
        return getStyle() == EStyle.HEADER_CENTERED_TITLE ? HeaderType.CENTERED : HeaderType.DEFAULT;
    }

    /**
     * @return the text of the line above the name, null for none
     */
    protected String getCategoryLine(Context context) {
        return mDataObject instanceof Event ? ((Event) mDataObject).getTimeFormatted(context) : null;
    }
}
