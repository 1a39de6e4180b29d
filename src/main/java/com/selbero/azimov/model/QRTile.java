package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile showing the user's QR code.
 */
public class QRTile extends BaseProfileTile {

    public QRTile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/qr_viewer");
    }
}
