/*
 * Realm models that assign their own next primary key inside a transaction.
 */
package com.caltenix.solopin.android.models

import io.realm.Realm

interface Incrementable {
    fun nextId(instance: Realm)
}
