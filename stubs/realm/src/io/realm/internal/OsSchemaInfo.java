// Stands in for Realm Java's io.realm.internal.OsSchemaInfo: the schemas of all the models of a Realm.
package io.realm.internal;

import io.realm.RealmModel;

import java.util.Map;

public class OsSchemaInfo {
    private final Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infos;

    public OsSchemaInfo(Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infos) {
        this.infos = infos;
    }

    public OsObjectSchemaInfo getObjectSchemaInfo(Class<? extends RealmModel> clazz) {
        return infos.get(clazz);
    }
}
