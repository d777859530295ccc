/*
 * Stores top-up carriers per country in Realm and loads them from the provider web service.
 * findCarriers filters the stored rows by country_iso2 and hands the results to a
 * DbHelper.ResultEvent. retrieveCarrier gives Cache.retrieveData two things: a fetch callback and
 * a clause limited to the same country_iso2. The fetch takes the local top-up path when the
 * country matches nationalCountry by country_code. It tags each returned carrier with the
 * country's iso2 and settles a Kovenant deferred whose promise the callback returns.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.BuildConfig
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
import java.io.Serializable
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray

open class TopupCarrier : RealmObject(), Serializable {
    @PrimaryKey
    @RealmField(name = "id")
    var id: Int? = null
        private set
    /**
     * Both lookups filter on this column, and retrieveCarrier adds it to each fetched carrier.
     */
    @RealmField(name = "country_iso2")
    @Required
    var country_iso2: String? = null
        private set
    @RealmField(name = "name")
    @Required
    var name: String? = null
        private set

    companion object {
        val LOG_TAG = TopupCarrier::class.java.canonicalName!!

        /**
         * Filters stored carriers by countryIso2 alone and forwards the result to event when one
         * is given; with no event the query still runs but its result is dropped.
         */
        fun findCarriers(countryIso2: String, query: String? = null, event: DbHelper.ResultEvent? = null) {
            DbHelper.executeQuery(object : DbHelper.QueryEvent {
                override fun <E : RealmModel> onPrepareQuery(instance: Realm, query: RealmQuery<E>): RealmQuery<E> {
                    return query.equalTo("country_iso2", countryIso2)
                }

                override fun <E : RealmModel> onResult(result: RealmResults<E>) {
                    event?.onFindResult(result)
                }

            }, TopupCarrier::class.java)
        }

        fun retrieveCarrier(ctx: Context, country: TopupCountry): Promise<Any?, Json> {
            // Read once up front, so the success callback and the cache clause use the same iso2.
            val countryIso2 = country.country_iso2
            val jsonPattern = "{\"msg\":\"%s\"}"
            return Cache.retrieveData(TopupCarrier::class.java, object : Cache.RetrieveDataEvent {
                override fun onRetrieve(): Promise<JSONArray, Json> {
                    val deferred = deferred<JSONArray, Json>()
                    // This is the path for non-national countries; its %d slot is later filled
                    // with udr_country_id.
                    var segment = BuildConfig.UDR_WS_TOPUP_PROVIDER
                    var url = "topup/carriers?countryid=%d"
                    // the national country is served by the local top-up endpoint
                    if (country.country_code == TopupCountry.nationalCountry.country_code) {
                        segment = BuildConfig.UDR_WS_LOCAL_TOPUP_PROVIDER
                        url = "localtopup/carriers"
                    }
                    // Prefixes the provider path, which leaves two %d slots on the topup path: a
                    // segment of 3 and a udr_country_id of 40 give
                    // /product/provider/api/3/topup/carriers?countryid=40. The local path has only
                    // one slot, so the extra id argument is ignored.
                    url = String.format("%s%s", "/product/provider/api/%d/", url)
                    // The success and fail handlers settle deferred later, so the promise returned
                    // below stays pending until the request ends.
                    WSClientWithView(ctx, "GET", String.format(url, segment, country.udr_country_id), arrayListOf()).requestWithView(ctx.getString(R.string.carrier)).apply {
                        success {
                            var carriers = JSONArray()
                            try {
                                // A null body or a missing key at any level leaves carriers empty,
                                // so the promise resolves with an empty array instead of
                                // rejecting.
                                carriers = it!!.obj().getJSONObject("res").getJSONObject("res_provider").getJSONArray("result")
                            } catch (e: Exception) {
                            }
                            // With zero carriers the range 0..-1 is empty and the loop is skipped.
                            for (i in 0..(carriers.length() - 1)) {
                                try {
                                    // Each carrier gets the country's iso2 so it matches the
                                    // country_iso2 clause given to Cache.retrieveData and the
                                    // filter in findCarriers; an entry that is not an object is
                                    // logged and left as it is.
                                    carriers.getJSONObject(i).put("country_iso2", countryIso2)
                                } catch (e: Exception) {
                                    Log.e(LOG_TAG, "error in \"success\" method", e)
                                }
                            }
                            try {
                                deferred.resolve(carriers)
                            } catch (e: Exception) {
                                deferred.reject(Json(String.format(jsonPattern, "")))
                            }
                        }
                        fail {
                            // Any request failure rejects with the same msg-shaped JSON used when
                            // resolving throws.
                            deferred.reject(Json(String.format(jsonPattern, "")))
                        }
                    }
                    return deferred.promise
                }

            }, true, object : Cache.PrepareClauseEvent {
                // Scopes the cache to this country's carriers through the same country_iso2
                // filter.
                override fun <E : RealmModel> onPrepareClause(query: RealmQuery<E>): RealmQuery<E> {
                    return query.equalTo("country_iso2", countryIso2)
                }
            })
        }
    }
}
