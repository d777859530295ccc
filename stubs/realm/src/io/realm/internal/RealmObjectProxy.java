// Stands in for Realm Java's io.realm.internal.RealmObjectProxy: the mark of a model's proxy class.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {

    /**
     * A copy made by createDetachedCopy; the copies here have no links to other objects, so none is
     * ever looked up again.
     */
    class CacheData<E extends RealmModel> {
    }
}
