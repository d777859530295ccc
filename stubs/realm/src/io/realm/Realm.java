// Stands in for Realm Java's io.realm.Realm: a thread's view of a Realm file, its write transactions, and
// the model work it hands to the configuration's mediator.
package io.realm;

import android.content.Context;

import io.realm.internal.ColumnInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

public class Realm extends BaseRealm {
    static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    /** Each thread has one Realm per file, however often it asks for it. */
    private static final ThreadLocal<Map<File, Realm>> threadRealms = new ThreadLocal<Map<File, Realm>>() {
        @Override
        protected Map<File, Realm> initialValue() {
            return new HashMap<File, Realm>();
        }
    };

    final RealmStore store;
    private int references;
    /** The tables as the open write transaction changes them; null outside a transaction. */
    private Map<ColumnInfo, List<Row>> transaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Map<File, Realm> realms = threadRealms.get();
        Realm realm = realms.get(defaultConfiguration.file);
        if (realm == null) {
            realm = new Realm(RealmStore.get(defaultConfiguration));
            realms.put(defaultConfiguration.file, realm);
        }
        realm.references++;
        return realm;
    }

    /** Gives back one reference; the thread's Realm goes when the last one is given back. */
    public void close() {
        if (--references == 0) {
            threadRealms.get().remove(store.configuration.file);
        }
    }

    public void beginTransaction() {
        if (transaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.writeLock.lock();
        transaction = store.copy();
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.commit(transaction);
        } finally {
            transaction = null;
            store.writeLock.unlock();
        }
    }

    /** Drops every change of the transaction. */
    public void cancelTransaction() {
        checkInTransaction();
        transaction = null;
        store.writeLock.unlock();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    public void insert(RealmModel object) {
        checkInTransaction();
        store.configuration.mediator.insert(this, object, new HashMap<RealmModel, Long>());
    }

    public void insertOrUpdate(RealmModel object) {
        checkInTransaction();
        store.configuration.mediator.insertOrUpdate(this, object, new HashMap<RealmModel, Long>());
    }

    /** Each JSON object updates the stored object with its primary key, or is stored as a new one. */
    public <E extends RealmModel> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        checkInTransaction();
        try {
            for (int i = 0; i < json.length(); i++) {
                store.configuration.mediator.createOrUpdateUsingJsonObject(clazz, this, json.getJSONObject(i), true);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map Json", e);
        }
    }

    /** An unmanaged copy of a managed object, holding its stored values. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return store.configuration.mediator.createDetachedCopy(realmObject, Integer.MAX_VALUE,
                new HashMap<RealmModel, RealmObjectProxy.CacheData<RealmModel>>());
    }

    ColumnInfo columnInfo(Class<?> clazz) {
        return store.columns.get(clazz);
    }

    /** The rows this thread sees: its transaction's, or the committed ones. */
    List<Row> rows(ColumnInfo table) {
        return (transaction != null ? transaction : store.committed).get(table);
    }

    Row find(ColumnInfo table, Object primaryKey) {
        for (Row row : rows(table)) {
            if (Objects.equals(row.values[table.primaryKey], primaryKey)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Stores the values as a new row, or in place of the row with the same primary key when updating;
     * without updating, that row makes it fail.
     */
    Row write(ColumnInfo table, Object[] values, boolean update) {
        checkInTransaction();
        List<Row> rows = transaction.get(table);
        Row old = table.primaryKey < 0 ? null : find(table, values[table.primaryKey]);
        if (old != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + values[table.primaryKey]);
        }
        Row row = new Row(table, old == null ? store.nextIndex++ : old.index, values);
        if (old == null) {
            rows.add(row);
        } else {
            rows.set(rows.indexOf(old), row);
        }
        return row;
    }

    void delete(Row row) {
        checkInTransaction();
        List<Row> rows = transaction.get(row.table);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).index == row.index) {
                rows.remove(i);
                return;
            }
        }
    }

    /** The managed object the mediator's proxy makes of a row. */
    <E extends RealmModel> E newObject(Class<E> clazz, Row row) {
        return store.configuration.mediator.newInstance(clazz, this, row, row.table, false, Collections.<String>emptyList());
    }

    private void checkInTransaction() {
        if (transaction == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }
}
