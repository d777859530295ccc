/*
 * Sets up and wraps a Realm database. init registers the default configuration. The static helpers
 * then get the default instance and run either a write transaction or an asynchronous query on it.
 * Callers supply the work through TransactionEvent and QueryEvent callbacks, while the helpers
 * handle begin, commit, cancel and the optional close around them. init must run before any helper
 * that reaches the default instance.
 */
package com.caltenix.solopin.android.common

import android.content.Context
import android.util.Log

import com.caltenix.solopin.android.models.Cache
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.models.RateCountry
import com.caltenix.solopin.android.models.TopupCarrier
import com.caltenix.solopin.android.models.TopupCountry

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmConfiguration
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.annotations.RealmModule

class DbHelper(val ctx: Context) {

    companion object {
        val LOG_TAG = DbHelper::class.java.canonicalName

        fun init(ctx: Context) {
            Realm.init(ctx)

            // Schema version 2 with deleteRealmIfMigrationNeeded means a schema change erases the
            // stored data instead of migrating it. Only the classes listed in DbModule are part of
            // the schema.
            Realm.setDefaultConfiguration(
                    RealmConfiguration.Builder()
                            .name("solopin.realm")
                            .schemaVersion(2)
                            .modules(DbModule())
                            .deleteRealmIfMigrationNeeded()
                            .build()
            )
        }

        val dbInstance: Realm
            get() {
                // Each read of this property calls getDefaultInstance, so each one yields a Realm
                // reference that is counted and closed on its own.
                return Realm.getDefaultInstance()
            }

        fun closeConnection() {
            dbInstance.close()
        }

        fun executeTransaction(event: TransactionEvent, realmInstance: Realm = dbInstance, closeConnection: Boolean = false) {
            try {
                realmInstance.beginTransaction()

                event.onExecute(realmInstance)

                realmInstance.commitTransaction()
            } catch (e: Exception) {
                Log.e(LOG_TAG, "error in \"executeTransaction\" method", e)

                // Rolls back any partial write from onExecute, so the instance is not left inside
                // an open transaction.
                realmInstance.cancelTransaction()

                if (closeConnection) {
                    realmInstance.close()
                }
            }
        }

        fun <E : RealmModel> executeQuery(event: QueryEvent, clazz: Class<E>, realmInstance: Realm = dbInstance, closeConnection: Boolean = false): RealmResults<E>? {
            try {
                val query = realmInstance.where(clazz)
                // findAllAsync returns at once, and rows arrive later through the change listener,
                // which fires again on each later change to the matching data.
                val results = event.onPrepareQuery(realmInstance, query).findAllAsync()

                results.addChangeListener(RealmChangeListener { realmResult ->
                    event.onResult(realmResult)

                    // With closeConnection, the instance is closed after the first delivery of
                    // results.
                    if (closeConnection) {
                        realmInstance.close()
                    }
                })

                return results
            } catch (e: Exception) {
                Log.e(LOG_TAG, "error in \"executeQuery\" method", e)

                if (closeConnection) {
                    realmInstance.close()
                }
            }

            return null
        }
    }

    @RealmModule(classes = arrayOf(TopupCountry::class, Cache::class, TopupCarrier::class, Call::class, RateCountry::class))
    class DbModule

    interface ResultEvent {
        fun <E : RealmModel> onFindResult(result: RealmResults<E>)

        fun onError()
    }

    interface TransactionEvent {
        fun onExecute(instance: Realm)
    }

    interface QueryEvent {
        fun <E : RealmModel> onPrepareQuery(instance: Realm, query: RealmQuery<E>): RealmQuery<E>

        fun <E : RealmModel> onResult(result: RealmResults<E>)
    }
}
