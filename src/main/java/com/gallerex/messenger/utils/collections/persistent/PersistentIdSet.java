package com.gallerex.messenger.utils.collections.persistent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of string ids kept under a name in the app's shared preferences, so that it outlives a
 * restart. Changes stay in memory until save(); store(id) adds and saves at once.
 */
public class PersistentIdSet extends AbstractSet<String> {

    private static final String KEY = "ids";

    private final SharedPreferences preferences;
    private final Set<String> ids;

    public PersistentIdSet(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        ids = new HashSet<>(preferences.getStringSet(KEY, new HashSet<String>()));
    }

    @Override
    public synchronized boolean contains(Object id) {
        return ids.contains(id);
    }

    @Override
    public synchronized boolean add(String id) {
        return ids.add(id);
    }

    public void addId(String id) {
        add(id);
    }

    /** Adds the id and saves the set. */
    public synchronized void store(String id) {
        ids.add(id);
        save();
    }

    @Override
    public synchronized boolean remove(Object id) {
        return ids.remove(id);
    }

    @Override
    public synchronized void clear() {
        ids.clear();
    }

    @Override
    public synchronized int size() {
        return ids.size();
    }

    @Override
    public synchronized Iterator<String> iterator() {
        return new HashSet<>(ids).iterator();
    }

    /** Writes the ids as they are now. */
    public synchronized void save() {
        preferences.edit().putStringSet(KEY, new HashSet<>(ids)).commit();
    }
}
