// Stand-in for com.commonsware.cwac.merge.MergeAdapter (CWAC Merge, not served here).
// A ListAdapter that shows, in the order they were added, single views and the rows of other
// adapters. Single views are not list items of their own (not enabled, never recycled); their
// own click listeners handle taps.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class MergeAdapter extends BaseAdapter {

    /**
     * Either a single view or a child adapter.
     */
    private static class Piece {
        final View view;
        final ListAdapter adapter;

        Piece(View view, ListAdapter adapter) {
            this.view = view;
            this.adapter = adapter;
        }

        int getCount() {
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final ArrayList<Piece> mPieces = new ArrayList<>();

    /**
     * Forwards changes of the child adapters to this adapter's observers.
     */
    private final DataSetObserver mChildObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addView(View view) {
        mPieces.add(new Piece(view, null));
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(new Piece(null, adapter));
        adapter.registerDataSetObserver(mChildObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    /**
     * The piece holding the position; local[0] receives the position within that piece.
     */
    private Piece pieceAt(int position, int[] local) {
        local[0] = position;
        for (Piece piece : mPieces) {
            int size = piece.getCount();
            if (local[0] < size) {
                return piece;
            }
            local[0] -= size;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
    }

    @Override
    public Object getItem(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getItem(local[0]) : piece.view;
    }

    @Override
    public long getItemId(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getItemId(local[0]) : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null ? piece.adapter.getView(local[0], convertView, parent) : piece.view;
    }

    /**
     * Each child adapter gets its own range of view types, so convert views never cross adapters.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            if (piece.adapter != null) {
                count += piece.adapter.getViewTypeCount();
            }
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        int local = position;
        for (Piece piece : mPieces) {
            int size = piece.getCount();
            if (local < size) {
                if (piece.adapter == null) {
                    return AdapterView.ITEM_VIEW_TYPE_IGNORE;
                }
                int type = piece.adapter.getItemViewType(local);
                return type < 0 ? type : offset + type;
            }
            local -= size;
            if (piece.adapter != null) {
                offset += piece.adapter.getViewTypeCount();
            }
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getCount());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] local = new int[1];
        Piece piece = pieceAt(position, local);
        return piece.adapter != null && piece.adapter.isEnabled(local[0]);
    }
}
