package com.selbero.azimov.model;

import com.selbero.azimov.pojo.Nav;

/**
 * A profile tile showing the user's code as a Code 39 barcode.
 */
public class BarcodeCode39Tile extends BaseProfileTile {

    public BarcodeCode39Tile(String title) {
        super(title);
    }

    @Override
    public Nav getNav() {
        return new Nav("/barcode_code_39");
    }
}
