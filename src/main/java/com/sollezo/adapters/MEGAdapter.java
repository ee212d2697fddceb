package com.sollezo.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after the other in a single list. A list position is mapped to the
 * adapter owning it and to the position inside that adapter.
 */
public class MEGAdapter extends BaseAdapter {

    public Context context;
    public List<ListAdapter> adapters = new ArrayList<>();
    public DataSetObserver childObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MEGAdapter(Context context) {
        this.context = context;
    }

    public void addAdapter(ListAdapter adapter) {
        adapters.add(adapter);
        adapter.registerDataSetObserver(childObserver);
        notifyDataSetChanged();
    }

    public List<ListAdapter> getAdapters() {
        return adapters;
    }

    /**
     * The adapter that owns the given list position, or null past the end.
     */
    public Adapter getAdapterWithItemIndex(int position) {
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                return adapter;
            }
            position -= adapter.getCount();
        }
        return null;
    }

    /**
     * The position inside the owning adapter; for example with adapters of 3 and 5 rows, list
     * position 4 is row 1 of the second adapter.
     */
    public int decodeAdapterIndex(int position) {
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                return position;
            }
            position -= adapter.getCount();
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        Adapter adapter = getAdapterWithItemIndex(position);
        return adapter == null ? null : adapter.getItem(decodeAdapterIndex(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListAdapter adapter = (ListAdapter) getAdapterWithItemIndex(position);
        return adapter != null && adapter.isEnabled(decodeAdapterIndex(position));
    }

    /**
     * Each child adapter gets its own range of view types, so rows are only recycled within the
     * adapter that made them.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : adapters) {
            count += adapter.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                int type = adapter.getItemViewType(position);
                return type < 0 ? type : offset + type;
            }
            position -= adapter.getCount();
            offset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListAdapter adapter = (ListAdapter) getAdapterWithItemIndex(position);
        return adapter.getView(decodeAdapterIndex(position), convertView, parent);
    }
}
