package com.selbero.azimov.enums;

/**
 * Layout of a details header.
 */
public enum HeaderType {
    DEFAULT,
    WIDE,
    WIDE_XL,
    CENTERED
}
