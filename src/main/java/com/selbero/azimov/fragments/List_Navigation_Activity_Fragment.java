package com.selbero.azimov.fragments;

/**
 * A top-level list screen of the main activity, opened over the current screen (for example the
 * map search).
 */
public class List_Navigation_Activity_Fragment extends AzimovList_F {
}
