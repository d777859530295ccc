// Stands in for Realm Java's io.realm.RealmObject: the base of the models; a managed one (a proxy from a
// query) knows its Realm and its stored row.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;
    transient Row row;

    public final void deleteFromRealm() {
        realm.delete(row);
    }
}
