// Stands in for the proxy of Cache that Realm's annotation processor generates: a managed Cache, and the
// Cache work of DbModuleMediator, done by the stand-in's shared ProxyHelper.
package io.realm;

import android.util.JsonReader;

import com.caltenix.solopin.android.models.Cache;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds Cache's schema and column info and hands inserts, JSON creation and detached copies to
 * ProxyHelper; copyOrUpdate and createUsingJsonStream throw, where Realm's generated proxy copies
 * the object in or parses the stream.
 */
public class com_caltenix_solopin_android_models_CacheRealmProxy extends Cache implements RealmObjectProxy {

    public com_caltenix_solopin_android_models_CacheRealmProxy() {
        ProxyHelper.load(this);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("Cache", Cache.class);
    }

    public static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.getObjectSchemaInfo(Cache.class));
    }

    public static void insert(Realm realm, Cache object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Cache.class, object, cache, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Cache.class, objects, cache, false);
    }

    public static void insertOrUpdate(Realm realm, Cache object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Cache.class, object, cache, true);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, Cache.class, objects, cache, true);
    }

    public static Cache createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createOrUpdateUsingJsonObject(Cache.class, realm, json, update);
    }

    /**
     * currentDepth, maxDepth and cache go unused here, though Realm's generated proxy uses them to
     * stop at maxDepth and reuse copies.
     */
    public static Cache createDetachedCopy(Cache realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(Cache.class, realmObject);
    }

    public static Cache copyOrUpdate(Realm realm, Cache object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        throw ProxyHelper.unused("copyToRealm");
    }

    public static Cache createUsingJsonStream(Realm realm, JsonReader reader) {
        throw ProxyHelper.unused("createObjectFromJson");
    }
}
