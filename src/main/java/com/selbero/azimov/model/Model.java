package com.selbero.azimov.model;

/**
 * The app reaches the core model through this name; everything lives in the core Model.
 */
public class Model extends com.pritelor.core.model.Model {

    private Model() {
        super(null);
    }
}
