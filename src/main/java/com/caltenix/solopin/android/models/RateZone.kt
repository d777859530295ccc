/*
 * Fetches a country's phone rates from the service, with zone data included, and builds a RateZone
 * model from each entry of the res array.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class RateZone(ctx: Context, dataValues: JSONObject): Model(ctx, dataValues) {
    companion object {
        fun retrieveZones(ctx:Context, country_iso2: String):Promise<List<RateZone>, Json>{
            val deferred = deferred<List<RateZone>, Json>()
            // include_zone is sent as 1 along with the ISO2 country code, and the phone_rate text
            // is shown while the request runs.
            WSClientWithView(ctx, "GET", "/placcount/rates",
                    arrayListOf<Pair<String, Any?>>("country" to country_iso2,
                            "include_zone" to 1)).requestWithView(ctx.getString(R.string.phone_rate))
                    .success {
                        // A missing body or res key gives an empty array, which resolves with an
                        // empty list.
                        val json = try {
                            it!!.obj().getJSONArray("res")
                        } catch (e: Exception) {
                            JSONArray()
                        }
                        val data = arrayListOf<RateZone>()
                        // Entries that fail to parse are dropped without logging, so the list can
                        // be shorter than res.
                        IntRange(0, json.length() - 1).forEach {
                            try {
                                data.add(RateZone(ctx, json.getJSONObject(it)))
                            } catch (e: Exception) {

                            }
                        }
                        try {
                            deferred.resolve(data)
                        } catch (e: Exception) {
                            deferred.reject(Json("{}"))
                        }

                    }.fail {
                        // A request failure is replaced by an empty JSON object, so the server's
                        // error body is not passed on.
                        deferred.reject(Json("{}"))

                    }
            return deferred.promise
        }

    }

}
