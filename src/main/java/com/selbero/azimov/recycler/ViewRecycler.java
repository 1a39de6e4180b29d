package com.selbero.azimov.recycler;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of views kept by type for reuse.
 */
public class ViewRecycler<T extends View> {

    private final SparseArray<List<T>> mPool = new SparseArray<>();

    /**
     * Takes a pooled view of the given type out of the pool.
     *
     * @return the view, or null when none of that type is pooled
     */
    public T get(int type) {
        List<T> views = mPool.get(type);
        if (views == null || views.isEmpty()) {
            return null;
        }
        return views.remove(views.size() - 1);
    }

    /**
     * Puts a view back into the pool of its type.
     */
    public void put(int type, T view) {
        List<T> views = mPool.get(type);
        if (views == null) {
            views = new ArrayList<>();
            mPool.put(type, views);
        }
        if (!views.contains(view)) {
            views.add(view);
        }
    }
}
