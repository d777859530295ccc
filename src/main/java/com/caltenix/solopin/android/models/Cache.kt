/*
 * Keeps one freshness record per model class in Realm and uses it to decide whether that class's
 * rows must be fetched again. retrieveData calls isCacheLoaded, which needs at least one row
 * matching the caller's clause and a record no older than table_frequency minutes. If both hold,
 * retrieveData resolves at once. Otherwise it runs the caller's RetrieveDataEvent, and on success
 * saveCacheList replaces the matching rows with the JSON and re-stamps the record inside one
 * transaction. The promise then resolves with the JSON.
 */
package com.caltenix.solopin.android.models

import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.common.DbHelper
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import java.io.Serializable
import java.util.Date
import java.util.concurrent.TimeUnit
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray

open class Cache : RealmObject(), Serializable {

    /**
     * Primary key, set only by saveCache from the class's simple name, so two model classes with
     * the same simple name share one record.
     */
    @PrimaryKey @RealmField(name = "table_name")
    var table_name = ""
        private set
    @RealmField(name = "table_version_code")
    var table_version_code = 1
    @RealmField(name = "table_frequency")
    var table_frequency = 10 // in minutes
    @RealmField(name = "table_last_updated")
    var table_last_updated: Date? = null

    /**
     * Stamps the name and the current time, then upserts by table_name. Pass useTransaction false
     * when a write transaction is already open, as saveCacheList does. Exceptions are logged and
     * not rethrown.
     */
    fun <E : RealmModel> saveCache(clazz: Class<E>, useTransaction: Boolean = true, instance: Realm = DbHelper.dbInstance, table_frequency: Int? = null) {
        table_name = clazz.simpleName
        table_last_updated = Date()
        // A null argument keeps the record's existing frequency.
        if (table_frequency != null)
            this@Cache.table_frequency = table_frequency
        if (useTransaction)
            instance.beginTransaction()
        try {
            instance.insertOrUpdate(this)
            if (useTransaction)
                instance.commitTransaction()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "error in \"saveCache\" method", e)
        }

    }

    interface RetrieveDataEvent {
        fun onRetrieve(): Promise<JSONArray, Json>
    }

    interface PrepareClauseEvent {
        fun <E : RealmModel> onPrepareClause(query: RealmQuery<E>): RealmQuery<E>
    }

    companion object {
        val LOG_TAG = Cache::class.java.canonicalName!!

        /**
         * Checks `Cache` table whether or not cache is expired or not
         *
         * @param clazz Class Type of Table
         * @return Boolean
         */
        private fun <E : RealmModel> isCacheLoaded(clazz: Class<E>, prepareClauseEvent: PrepareClauseEvent = object : PrepareClauseEvent {
            override fun <E : RealmModel> onPrepareClause(query: RealmQuery<E>): RealmQuery<E> {
                return query
            }
        }): Boolean {
            // A failed lookup is treated like a missing record, so the method returns false.
            var cache: Cache? = null
            try {
                cache = findCacheByClassName(clazz)
            } catch (e: Exception) {
            }

            if (cache != null) {
                var isExpired = 0
                val frequency = cache.table_frequency
                if (cache.table_last_updated != null) {
                    val curTime = Date().time
                    val pastTime = cache.table_last_updated!!.time
                    // in minutes
                    val timeDifference = TimeUnit.MILLISECONDS.toMinutes(curTime - pastTime)
                    isExpired = if (timeDifference <= frequency) 0 else 1
                } else {
                    // A record without a timestamp always counts as expired.
                    isExpired = 1
                }
                // An empty or fully filtered table reports not loaded even when the record is
                // fresh.
                return DbHelper.dbInstance.where(clazz).let { prepareClauseEvent.onPrepareClause(it) }.count() > 0 && isExpired == 0
            }
            return false
        }

        /**
         * Retrieves data from urls and checks Cache whether or not there is cache
         * if there is Cache, retrieves from local db
         * else retrieves data from server then saves it to local db
         *
         * @param clazz      Class Type of Table
         * @param event      Event interface to retrieve data from server
         * @param useCache   Boolean. false forces retrieve from server
         * @return Promise
         */
        fun <E : RealmModel> retrieveData(clazz: Class<E>, event: RetrieveDataEvent, useCache: Boolean = true, prepareClauseDelete: PrepareClauseEvent = object : PrepareClauseEvent {
            override fun <E : RealmModel> onPrepareClause(query: RealmQuery<E>): RealmQuery<E> {
                return query
            }
        }): Promise<Any?, Json> {
            val deferred = deferred<Any?, Json>()

            // This check runs even when useCache is false, but its result only matters when
            // useCache is true.
            val isLoaded = isCacheLoaded(clazz, prepareClauseDelete)
            if (useCache && isLoaded) {
                // On this branch the promise carries true rather than rows, so callers read Realm
                // themselves.
                deferred.resolve(isLoaded)
            } else {
                event.onRetrieve().success{ res ->
                    try {
                        // A save failure is only logged, and the fetched JSON is still delivered.
                        saveCacheList(clazz, res, true, prepareClauseDelete)
                    } catch (e: Exception) {
                        Log.e(LOG_TAG, "", e)
                    }

                    deferred.resolve(res)
                }.fail{ e ->
                    deferred.reject(e)
                }
            }

            return deferred.promise
        }

        /**
         * Saves JSON Array items to local db
         * also saves/updates `Cache` information
         *
         * @param class_table Class Type of table
         * @param list        JSONArray of Data
         */
        fun <E : RealmModel> saveCacheList(class_table: Class<E>, list: JSONArray, deleteOld: Boolean = true, prepareClauseEvent: PrepareClauseEvent) {
            DbHelper.executeTransaction( object : DbHelper.TransactionEvent {
                override fun onExecute(instance: Realm) {
                    // delete old data
                    if (deleteOld) {
                        // The same clause that scoped the freshness check limits the delete, so
                        // only those rows are replaced.
                        val query = prepareClauseEvent.onPrepareClause(instance.where(class_table))
                        query.findAll().deleteAllFromRealm()
                    }

                    instance.createOrUpdateAllFromJson(class_table, list)
                    val cache = findCacheByClassName(class_table)
                    // copyFromRealm yields an unmanaged copy whose fields, including table_name,
                    // saveCache can set before upserting.
                    val newCache = if (cache == null) Cache() else instance.copyFromRealm(cache)
                    newCache?.table_version_code = 1
                    newCache?.table_last_updated = Date()
                    // false because this already runs inside the executeTransaction callback.
                    newCache?.saveCache(class_table, false)
                }
            })
        }

        fun <E : RealmModel> findCacheByClassName(class_table: Class<E>): Cache? {
            // Matches the same simple-name key that saveCache writes, and returns null when no
            // record exists.
            return DbHelper.dbInstance.where(Cache::class.java).equalTo("table_name", class_table.simpleName).findFirst()
        }
    }
}
