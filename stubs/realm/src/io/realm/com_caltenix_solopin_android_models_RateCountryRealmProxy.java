// Stands in for the proxy of RateCountry that Realm's annotation processor generates: a managed RateCountry, and the
// RateCountry work of DbModuleMediator, done by the stand-in's shared ProxyHelper.
package io.realm;

import android.util.JsonReader;

import com.caltenix.solopin.android.models.RateCountry;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds RateCountry's schema and column info and hands inserts, JSON creation and detached copies
 * to ProxyHelper; copyOrUpdate and createUsingJsonStream throw, where Realm's generated proxy
 * copies the object in or parses the stream.
 */
public class com_caltenix_solopin_android_models_RateCountryRealmProxy extends RateCountry implements RealmObjectProxy {

    public com_caltenix_solopin_android_models_RateCountryRealmProxy() {
        ProxyHelper.load(this);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("RateCountry", RateCountry.class);
    }

    public static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.getObjectSchemaInfo(RateCountry.class));
    }

    public static void insert(Realm realm, RateCountry object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, RateCountry.class, object, cache, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, RateCountry.class, objects, cache, false);
    }

    public static void insertOrUpdate(Realm realm, RateCountry object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, RateCountry.class, object, cache, true);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, RateCountry.class, objects, cache, true);
    }

    public static RateCountry createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createOrUpdateUsingJsonObject(RateCountry.class, realm, json, update);
    }

    /**
     * currentDepth, maxDepth and cache go unused here, though Realm's generated proxy uses them to
     * stop at maxDepth and reuse copies.
     */
    public static RateCountry createDetachedCopy(RateCountry realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(RateCountry.class, realmObject);
    }

    public static RateCountry copyOrUpdate(Realm realm, RateCountry object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        throw ProxyHelper.unused("copyToRealm");
    }

    public static RateCountry createUsingJsonStream(Realm realm, JsonReader reader) {
        throw ProxyHelper.unused("createObjectFromJson");
    }
}
