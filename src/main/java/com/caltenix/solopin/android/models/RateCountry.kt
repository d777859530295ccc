/*
 * Keeps the rate countries as Realm objects, read locally through DbHelper or fetched through
 * Cache. When Cache needs fresh data, its callback fetches the countries from the service. Realm
 * maps the two stored fields to the country_iso2 and country_name columns. Callers read them
 * through properties that have private setters.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.common.WSClientWithView
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import io.realm.annotations.Required
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import java.io.Serializable

open class RateCountry: RealmObject(), Serializable {
    companion object {

        val LOG_TAG:String = TopupCountry::class.java.canonicalName!!

        /**
         * Runs an unfiltered query over the stored RateCountry rows, since onPrepareQuery returns
         * the query unchanged. It passes the results to event when one is given.
         */
        fun findCountries(query:String? = null, event: DbHelper.ResultEvent? = null){
            DbHelper.executeQuery(object: DbHelper.QueryEvent{
                override fun <E : RealmModel> onPrepareQuery(instance: Realm, query: RealmQuery<E>): RealmQuery<E> {
                    return query

                }

                override fun <E: RealmModel> onResult(result: RealmResults<E>) {
                   event?.onFindResult(result)
                }
            },  RateCountry::class.java)
        }

        fun retrieveCountries(ctx: Context): Promise<Any?, Json>{

            // Cache is handed the class and a callback that returns the raw JSON array of
            // countries from the service.
            return Cache.retrieveData(RateCountry::class.java, object: Cache.RetrieveDataEvent{
                override fun onRetrieve(): Promise<JSONArray, Json> {
                    val deferred = deferred<JSONArray,Json>()

                    WSClientWithView(ctx, "GET", "/placcount/countries",arrayListOf()).requestWithView(ctx.getString(R.string.country))
                            .success {
                                // A missing body or res key yields an empty array, which still
                                // resolves successfully.
                                val json = try{it!!.obj().getJSONArray("res")}catch(e:Exception){JSONArray()}
                                try{
                                    deferred.resolve(json)

                                }catch (e:Exception){
                                    // Both failure paths reject with an empty JSON object, so
                                    // callers get no detail from the server.
                                    deferred.reject(Json("{}"))
                                }
                            }.fail {
                                deferred.reject(Json("{}"))

                            }

                    return deferred.promise
                }

            })
        }

    }


    /**
     * The ISO2 code is the primary key, so each code appears at most once.
     */
    @PrimaryKey
    @RealmField(name = "country_iso2") private var country_iso2: String? = null
    @RealmField(name = "country_name") @Required private var country_name: String? = null

    /**
     * The setters are private, so code outside this class can only read these values.
     */
    var Country_iso2: String? get() = country_iso2
        private set(value) {country_iso2 = value}
    var Country_name: String? get() = country_name
        private set(value) {country_name = value}

}
