package com.gallerex.messenger.view.widgets.catalog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gallerex.messenger.model.descriptors.UserDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter over catalog items, with ArrayAdapter's mutators. Rows are the view holders that
 * createViewHolder makes; each is bound with the item, its position and currentUser.
 */
public abstract class CatalogAdapter extends BaseAdapter {

    private final Context context;
    private final List<Object> items = new ArrayList<Object>();
    private boolean notifyOnChange = true;

    /**
     * The user the rows are shown to, handed to every bind.
     */
    public UserDescriptor currentUser;

    public CatalogAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    protected abstract CatalogViewHolder createViewHolder(Context context, CatalogItem item);

    @SuppressWarnings("unchecked")
    protected void bindView(CatalogAdapter adapter, CatalogViewHolder viewHolder, CatalogItem item, int position, UserDescriptor current) {
        viewHolder.bind(item, position, current);
    }

    public void setItems(CatalogItem[] newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(Arrays.asList(newItems));
        }
        changed();
    }

    public void add(Object item) {
        items.add(item);
        changed();
    }

    public void addAll(Object[] array) {
        items.addAll(Arrays.asList(array));
        changed();
    }

    public void addAll(Collection collection) {
        items.addAll(collection);
        changed();
    }

    public void insert(Object item, int index) {
        items.add(index, item);
        changed();
    }

    public void remove(Object item) {
        items.remove(item);
        changed();
    }

    public void clear() {
        items.clear();
        changed();
    }

    /**
     * While false, the mutators do not notify; notifyDataSetChanged turns it back on.
     */
    public void setNotifyOnChange(boolean notify) {
        this.notifyOnChange = notify;
    }

    private void changed() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((CatalogItem) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CatalogItem item = (CatalogItem) getItem(position);
        // The list hands back only rows of the same view type, so a recycled holder fits the item.
        final CatalogViewHolder holder = convertView instanceof CatalogViewHolder
                ? (CatalogViewHolder) convertView
                : createViewHolder(context, item);
        bindView(this, holder, item, position, currentUser);
        return (View) holder;
    }
}
