// Stands in for the storage under Realm Java (its core and its file): the committed objects of one Realm
// file, shared by the Realm instances of every thread, kept as JSON in the app's files folder.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one file's committed tables for every Realm opened on it: the constructor builds a
 * ColumnInfo and an empty row list for each model class from the mediator, then fills them from
 * the file; a write transaction works on copy(), and commit() swaps in its map, rewrites the whole
 * file and posts a reload to each async result still held. Unlike Realm, which keeps its data in a
 * binary file of its own format, this stub stores it as JSON text.
 */
final class RealmStore {
    private static final Map<File, RealmStore> stores = new HashMap<File, RealmStore>();

    final RealmConfiguration configuration;
    final Map<Class<?>, ColumnInfo> columns = new HashMap<Class<?>, ColumnInfo>();
    /** The committed rows of each table; a commit replaces the map, and no one changes it. */
    volatile Map<ColumnInfo, List<Row>> committed = new HashMap<ColumnInfo, List<Row>>();
    /** Held by the thread whose Realm is in a write transaction. */
    final ReentrantLock writeLock = new ReentrantLock();
    long nextIndex;
    /** The results of async queries, told of each commit while someone holds them. */
    private final List<WeakReference<RealmResults<?>>> watched = new ArrayList<WeakReference<RealmResults<?>>>();

    static synchronized RealmStore get(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.file);
        if (store == null) {
            store = new RealmStore(configuration);
            stores.put(configuration.file, store);
        }
        return store;
    }

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        RealmProxyMediator mediator = configuration.mediator;
        OsSchemaInfo schemaInfo = new OsSchemaInfo(mediator.getExpectedObjectSchemaInfoMap());
        for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
            ColumnInfo table = mediator.createColumnInfo(clazz, schemaInfo);
            columns.put(clazz, table);
            committed.put(table, new ArrayList<Row>());
        }
        try {
            load();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not read " + configuration.file, e);
        }
    }

    /** Reads the file; one of another schema version is deleted when the configuration allows. */
    private void load() throws IOException, JSONException {
        File file = configuration.file;
        if (!file.exists()) {
            return;
        }
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (json.getLong("schemaVersion") != configuration.schemaVersion) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Migration is required: " + file + " has schema version " + json.getLong("schemaVersion"));
            }
            file.delete();
            return;
        }
        JSONObject tables = json.getJSONObject("tables");
        for (ColumnInfo table : columns.values()) {
            JSONArray rows = tables.optJSONArray(table.tableName);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                Object[] values = new Object[table.fields.length];
                for (int f = 0; f < values.length; f++) {
                    values[f] = value(rows.getJSONObject(i), table.names[f], table.fields[f].getType());
                }
                committed.get(table).add(new Row(table, nextIndex++, values));
            }
        }
    }

    /** A JSON value as the type of the field it is for; a date is its milliseconds. */
    static Object value(JSONObject json, String name, Class<?> type) throws JSONException {
        if (json.isNull(name)) {
            return null;
        } else if (type == String.class) {
            return json.getString(name);
        } else if (type == Integer.class || type == int.class) {
            return json.getInt(name);
        } else if (type == Date.class) {
            return new Date(json.getLong(name));
        }
        throw new IllegalArgumentException("Unsupported field type: " + type);
    }

    /** A copy of the committed tables for a write transaction to change. */
    Map<ColumnInfo, List<Row>> copy() {
        Map<ColumnInfo, List<Row>> tables = new HashMap<ColumnInfo, List<Row>>();
        for (Map.Entry<ColumnInfo, List<Row>> table : committed.entrySet()) {
            tables.put(table.getKey(), new ArrayList<Row>(table.getValue()));
        }
        return tables;
    }

    void commit(Map<ColumnInfo, List<Row>> tables) {
        committed = tables;
        try {
            save(tables);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Could not write " + configuration.file, e);
        }
        synchronized (watched) {
            for (Iterator<WeakReference<RealmResults<?>>> it = watched.iterator(); it.hasNext(); ) {
                final RealmResults<?> results = it.next().get();
                if (results == null) {
                    it.remove();
                } else {
                    results.handler.post(() -> results.load(false));
                }
            }
        }
    }

    void watch(RealmResults<?> results) {
        synchronized (watched) {
            watched.add(new WeakReference<RealmResults<?>>(results));
        }
    }

    private void save(Map<ColumnInfo, List<Row>> tables) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<ColumnInfo, List<Row>> table : tables.entrySet()) {
            JSONArray rows = new JSONArray();
            for (Row row : table.getValue()) {
                JSONObject values = new JSONObject();
                for (int f = 0; f < row.values.length; f++) {
                    Object value = row.values[f];
                    values.put(table.getKey().names[f], value instanceof Date ? ((Date) value).getTime() : value);
                }
                rows.put(values);
            }
            json.put(table.getKey().tableName, rows);
        }
        byte[] bytes = new JSONObject().put("schemaVersion", configuration.schemaVersion).put("tables", json)
                .toString().getBytes(StandardCharsets.UTF_8);
        Files.write(configuration.file.toPath(), bytes);
    }
}
