// Stands in for Realm Java's io.realm.internal.OsObjectSchemaInfo: the schema a proxy expects for its model.
package io.realm.internal;

import io.realm.RealmModel;

public class OsObjectSchemaInfo {
    public final String className;
    public final Class<? extends RealmModel> modelClass;

    public OsObjectSchemaInfo(String className, Class<? extends RealmModel> modelClass) {
        this.className = className;
        this.modelClass = modelClass;
    }
}
