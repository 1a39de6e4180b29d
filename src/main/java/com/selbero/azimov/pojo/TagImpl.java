package com.selbero.azimov.pojo;

/**
 * A tag shown as a chip, known by its text.
 */
public class TagImpl {

    private final String mName;

    public TagImpl(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
