// Stands in for the proxy of TopupCarrier that Realm's annotation processor generates: a managed TopupCarrier, and the
// TopupCarrier work of DbModuleMediator, done by the stand-in's shared ProxyHelper.
package io.realm;

import android.util.JsonReader;

import com.caltenix.solopin.android.models.TopupCarrier;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds TopupCarrier's schema and column info and hands inserts, JSON creation and detached
 * copies to ProxyHelper; copyOrUpdate and createUsingJsonStream throw, where Realm's generated
 * proxy copies the object in or parses the stream.
 */
public class com_caltenix_solopin_android_models_TopupCarrierRealmProxy extends TopupCarrier implements RealmObjectProxy {

    public com_caltenix_solopin_android_models_TopupCarrierRealmProxy() {
        ProxyHelper.load(this);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("TopupCarrier", TopupCarrier.class);
    }

    public static ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ColumnInfo(schemaInfo.getObjectSchemaInfo(TopupCarrier.class));
    }

    public static void insert(Realm realm, TopupCarrier object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, TopupCarrier.class, object, cache, false);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, TopupCarrier.class, objects, cache, false);
    }

    public static void insertOrUpdate(Realm realm, TopupCarrier object, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, TopupCarrier.class, object, cache, true);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        ProxyHelper.insert(realm, TopupCarrier.class, objects, cache, true);
    }

    public static TopupCarrier createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) throws JSONException {
        return ProxyHelper.createOrUpdateUsingJsonObject(TopupCarrier.class, realm, json, update);
    }

    /**
     * currentDepth, maxDepth and cache go unused here, though Realm's generated proxy uses them to
     * stop at maxDepth and reuse copies.
     */
    public static TopupCarrier createDetachedCopy(TopupCarrier realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        return ProxyHelper.createDetachedCopy(TopupCarrier.class, realmObject);
    }

    public static TopupCarrier copyOrUpdate(Realm realm, TopupCarrier object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        throw ProxyHelper.unused("copyToRealm");
    }

    public static TopupCarrier createUsingJsonStream(Realm realm, JsonReader reader) {
        throw ProxyHelper.unused("createObjectFromJson");
    }
}
