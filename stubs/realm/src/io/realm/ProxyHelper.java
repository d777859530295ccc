// Stands in for the work of the proxies Realm's annotation processor generates, shared by the five proxies
// here: moving a model's stored fields (ColumnInfo) into and out of rows.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class ProxyHelper {
    private ProxyHelper() {
    }

    /** Makes a proxy the mediator builds the managed object of the row in the object context. */
    static void load(RealmObject proxy) {
        BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        proxy.realm = (Realm) context.realm;
        proxy.row = context.row;
        if (context.row != null) {
            set(proxy, context.columnInfo, context.row.values);
        }
    }

    static void insert(Realm realm, Class<? extends RealmModel> clazz, RealmModel object, Map<RealmModel, Long> cache, boolean update) {
        ColumnInfo table = realm.columnInfo(clazz);
        cache.put(object, realm.write(table, get(object, table), update).index);
    }

    static void insert(Realm realm, Class<? extends RealmModel> clazz, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache, boolean update) {
        while (objects.hasNext()) {
            insert(realm, clazz, objects.next(), cache, update);
        }
    }

    /**
     * Sets the fields whose stored names are keys of the JSON object, on the stored object with its
     * primary key, or on a new object that keeps the model's own values for the others.
     */
    static <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        ColumnInfo table = realm.columnInfo(clazz);
        int key = table.primaryKey;
        Row old = key < 0 || !json.has(table.names[key]) ? null
                : realm.find(table, RealmStore.value(json, table.names[key], table.fields[key].getType()));
        Object[] values = old != null ? old.values.clone() : get(newModel(clazz), table);
        for (int f = 0; f < values.length; f++) {
            if (json.has(table.names[f])) {
                values[f] = RealmStore.value(json, table.names[f], table.fields[f].getType());
            }
        }
        return realm.newObject(clazz, realm.write(table, values, update));
    }

    static <E extends RealmModel> E createDetachedCopy(Class<E> clazz, E realmObject) {
        ColumnInfo table = ((RealmObject) realmObject).row.table;
        E copy = newModel(clazz);
        set(copy, table, get(realmObject, table));
        return copy;
    }

    static UnsupportedOperationException unused(String what) {
        return new UnsupportedOperationException(what + " is not used by the app, so this stand-in has none");
    }

    private static <E> E newModel(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not make a " + clazz.getName(), e);
        }
    }

    private static Object[] get(Object object, ColumnInfo table) {
        Object[] values = new Object[table.fields.length];
        try {
            for (int f = 0; f < values.length; f++) {
                values[f] = table.fields[f].get(object);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private static void set(Object object, ColumnInfo table, Object[] values) {
        try {
            for (int f = 0; f < values.length; f++) {
                table.fields[f].set(object, values[f]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
