// Stands in for Realm Java's io.realm.RealmModel: the mark of a class Realm stores.
package io.realm;

public interface RealmModel {
}
