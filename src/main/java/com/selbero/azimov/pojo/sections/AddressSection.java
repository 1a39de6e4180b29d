/*
 * Shows the street address of the venue that MapSection.getVenue finds for the object, read as its
 * "address" column. getSectionTitle is not overridden, so a configured title appears as a header.
 * Tapping the text asks a map app to search for the address.
 */
package com.selbero.azimov.pojo.sections;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.ViewUtil;

/**
 * The street address of the object's venue; tapping it searches the address in the map app.
 */
public class AddressSection extends BaseDetailsSection {

    public AddressSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View createContent(final Context context) {
        Venue venue = MapSection.getVenue(mDataObject);
        final String address = venue == null ? null : value(context, venue, "address");
        // A missing venue or an empty address returns null, so the section and its header are
        // hidden.
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        View text = makeText(context, address);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // "geo:0,0?q=" asks for a search by text rather than by coordinates. Encoding
                    // keeps spaces and symbols intact, e.g. "1 Main St" becomes "q=1%20Main%20St".
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(address))));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles geo: URIs; a crouton is shown instead of a crash.
                    ViewUtil.showCroutonAlert("No map application found");
                }
            }
        });
        return text;
    }
}
