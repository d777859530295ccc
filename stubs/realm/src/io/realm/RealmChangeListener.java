// Stands in for Realm Java's io.realm.RealmChangeListener: hears that results were loaded or changed.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
