package com.selbero.azimov.pojo.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FeedbackViewGroup;

/**
 * A section driven by data rather than by its style:
 * <ul>
 * <li>"feedback_set" option: the questions of that feedback form, to answer
 * (FeedbackViewGroup);</li>
 * <li>"url" option: a line that opens the URL, with the object's values filled in URL encoded;</li>
 * <li>otherwise the object's data extension value for the key (data_extensions table): a link
 * opens, a text is shown with "show more".</li>
 * </ul>
 */
public class DataExtensionSection extends BaseDetailsSection {

    public DataExtensionSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected String getSectionTitle(Context context) {
        if (mOptions.has("feedback_set") && TextUtils.isEmpty(mTitle)) {
            return Settings.getString("SEMANTICS_details_feedback", "Feedback");
        }
        return isLine() ? null : super.getSectionTitle(context);
    }

    /**
     * @return true when the section is a single line carrying the title as its label
     */
    private boolean isLine() {
        if (mOptions.has("url")) {
            return true;
        }
        if (mOptions.has("feedback_set")) {
            return false;
        }
        String value = getDataExtensionValue();
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    @Override
    protected View createContent(Context context) {
        String label = fill(context, mTitle);
        if (mOptions.has("feedback_set")) {
            return new FeedbackViewGroup(context, mDataObject.serial(), getOption("feedback_set"));
        }
        if (mOptions.has("url")) {
            String url = mDataObject.formatObjectValues(context, getOption("url"), null, true);
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            return makeRow(context, TextUtils.isEmpty(label) ? url : label, null, open(new Nav(url)));
        }

        String value = getDataExtensionValue();
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return makeRow(context, TextUtils.isEmpty(label) ? value : label, null, open(new Nav(value)));
        }
        return ViewUtil.makeDescriptionShowMoreView(context, value);
    }

    /**
     * @return the value (or else the link) stored for the object under the key, null for none
     */
    private String getDataExtensionValue() {
        if (TextUtils.isEmpty(mDataExtensionKey) || !hasTable("data_extensions")) {
            return null;
        }
        Cursor cursor = query("SELECT IFNULL(value, link) FROM data_extensions"
                        + " WHERE table_name = ? AND key = ? AND serial_ref = ?",
                mDataObject.getTableName(), mDataExtensionKey, String.valueOf(mDataObject.serial()));
        if (cursor == null) {
            return null;
        }
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }
}
