/*
 * Sets out what each kind of sale must do: price a sale, buy it, and list its transactions, each
 * as a promise of Json. It also gives subclasses one shared parser that turns a transactions
 * response into Transaction models.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import nl.komponents.kovenant.Promise
import org.json.JSONObject

abstract class Sale(ctx: Context, dataValues: JSONObject) : Model(ctx,dataValues) {
    abstract fun calculate(): Promise<Sale, Json>
    abstract fun buy(): Promise<Sale, Json>
    /**
     * When no status is given, only completed transactions are meant.
     */
    abstract fun retrieveTransaction(ctx: Context, status: Int?=Transaction.STATUS.COMPLETED.code): Promise<List<Transaction>, Json>
    protected fun prepareOutputTransations(response: Json): List<Transaction>?{

        // A missing body or res array gives null, not an empty list, so callers can tell a bad
        // response from one with no transactions.
        val json = try{response!!.obj().getJSONArray("res")?: throw Exception()}catch(e:Exception){null}

        return json?.let {
            val data = arrayListOf<Transaction>()

            // getJSONObject is not guarded here, so an entry that is not an object throws out of
            // the method.
            for(i in 0 until json.length()){
                val jsonData = json.getJSONObject(i)
                // Replace the raw provider info string with its nested result object, if it parses
                if(jsonData.has("provider_aditional_info") && !jsonData.isNull("provider_aditional_info")){
                    try {
                        // When the nested response.response.result path is missing, the catch
                        // leaves the raw string in place.
                        jsonData.put("provider_aditional_info", JSONObject(
                                jsonData.getString("provider_aditional_info")
                        ).getJSONObject("response")
                                .getJSONObject("response")
                                .getJSONObject("result"))
                    } catch(e: Exception) {
                    }
                }
                data.add(Transaction(ctx!!,jsonData))
            }

            data
        }

    }

}
