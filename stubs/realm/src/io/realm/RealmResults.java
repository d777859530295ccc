// Stands in for Realm Java's io.realm.RealmResults: the objects a query found, as a list of managed objects.
package io.realm;

import android.os.Handler;

import io.realm.internal.Row;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private List<Row> rows;
    /** The looper of the thread that ran an async query; null for other results. */
    Handler handler;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<RealmChangeListener<RealmResults<E>>>();

    RealmResults(RealmQuery<E> query, List<Row> rows) {
        this.query = query;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return query.realm.newObject(query.clazz, rows.get(location));
    }

    @Override
    public int size() {
        return rows.size();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
    }

    public boolean deleteAllFromRealm() {
        for (Row row : rows) {
            query.realm.delete(row);
        }
        boolean deleted = !rows.isEmpty();
        rows = Collections.emptyList();
        return deleted;
    }

    /** Runs the query again; the listeners hear the first load and every change. */
    void load(boolean first) {
        List<Row> found = query.rows();
        if (first || !found.equals(rows)) {
            rows = found;
            for (RealmChangeListener<RealmResults<E>> listener : new ArrayList<RealmChangeListener<RealmResults<E>>>(listeners)) {
                listener.onChange(this);
            }
        }
    }
}
