package com.selbero.azimov.fragments;

/**
 * The map screen; the indoor map (DeepMap_F) takes its place wherever it is shown.
 */
public class MapExtended_F extends Azimov_F {
}
