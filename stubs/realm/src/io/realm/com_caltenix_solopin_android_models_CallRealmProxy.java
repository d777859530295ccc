// Stands in for the proxy of Call that Realm's annotation processor generates: a managed Call, and the
// Call work of DbModuleMediator, done by the stand-in's shared ProxyHelper.
package io.realm;

import android.util.JsonReader;

import com.caltenix.solopin.android.models.Call;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Call's schema and column info and hands inserts, JSON creation and detached copies to
 * ProxyHelper; copyOrUpdate and createUsingJsonStream throw, where Realm's generated proxy copies
 * the object in or parses the stream.
 */
public class com_caltenix_solopin_android_models_CallRealmProxy extends Call implements RealmObjectProxy {

    public com_caltenix_solopin_android_models_CallRealmProxy() {
        ProxyHelper.load(this);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("Call", Call.class);
    }

    public static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.getObjectSchemaInfo(Call.class));
    }

    public static void insert(Realm realm, Call object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Call.class, object, cache, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Call.class, objects, cache, false);
    }

    public static void insertOrUpdate(Realm realm, Call object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Call.class, object, cache, true);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Call.class, objects, cache, true);
    }

    public static Call createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createOrUpdateUsingJsonObject(Call.class, realm, json, update);
    }

    /**
     * currentDepth, maxDepth and cache go unused here, though Realm's generated proxy uses them to
     * stop at maxDepth and reuse copies.
     */
    public static Call createDetachedCopy(Call realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(Call.class, realmObject);
    }

    public static Call copyOrUpdate(Realm realm, Call object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        throw ProxyHelper.unused("copyToRealm");
    }

    public static Call createUsingJsonStream(Realm realm, JsonReader reader) {
        throw ProxyHelper.unused("createObjectFromJson");
    }
}
