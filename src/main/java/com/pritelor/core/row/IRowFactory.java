package com.pritelor.core.row;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Makes (or refills a recycled) list row for an adapter position.
 */
public interface IRowFactory {
    View getRow(BaseAdapter adapter, int pos, View row, ViewGroup parent);
}
