/*
 * Ad sale operations that call the service endpoints through WSClientWithView, which shows a
 * loading or calculating message while each request runs. Each override wraps the callback-style
 * request in a Kovenant deferred. It resolves with this sale or a transaction list, and rejects
 * with the request's Json error. buy and calculate both read product_plan_id from the
 * "productPlan" property, so that property should be set before either is called.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class AdSale(ctx: Context, dataValues: JSONObject): Sale(ctx, dataValues) {

    override fun buy(): Promise<Sale, Json> {
        val deferred = deferred<Sale, Json>()

        var productPlanId: Int? = null
        // If "productPlan" is absent, not a JSONObject, or has no integer product_plan_id, the
        // exception is swallowed and the request is still sent with a null id.
        try {
            val adProductPlan: JSONObject = this.getProperty("productPlan") as JSONObject
            productPlanId = adProductPlan.getInt("product_plan_id")
        } catch (e: Exception) {
        }

        val params = arrayListOf(
                "product_plan_id" to productPlanId,
                "pay_provider_data" to this.getProperty("pay_provider_data"),
                "account_number" to this.getStringProperty("account")
        )

        // ctx is force-unwrapped, so a null context throws before any request is made.
        WSClientWithView(this.ctx!!, "POST", "/service/buy", params, HashMap()).requestWithView(this.ctx?.getString(R.string.loading)!!)
                .success { json ->
                    val result: JSONObject = json!!.obj()

                    // The raw response object is kept under "response" so the caller reads it from
                    // the resolved Sale.
                    this.setProperty("response", result)
                    deferred.resolve(this)
                }
                .fail { error -> deferred.reject(error!!) }

        return deferred.promise
    }

    override fun calculate(): Promise<Sale, Json> {
        val deferred = deferred<Sale, Json>()

        var productPlanId: Int? = null
        try {
            val adProductPlan: JSONObject = this.getProperty("productPlan") as JSONObject
            productPlanId = adProductPlan.getInt("product_plan_id")
        } catch (e: Exception) {
        }

        WSClientWithView(this.ctx!!, "GET", "/service/calculate", arrayListOf("product_plan_id" to productPlanId), HashMap()).requestWithView(this.ctx!!.getString(R.string.calculating))
                .success { json ->
                    val results: JSONObject?
                    try {
                        // A body that is not an object, or that lacks a "res" object, rejects with
                        // an empty Json and stops the handler.
                        results = json!!.obj().getJSONObject("res")
                    } catch (e: Exception) {
                        deferred.reject(Json(""))
                        return@success
                    }

                    // With null dataValues the invoice info is dropped, but the promise still
                    // resolves.
                    this.dataValues?.put("invoiceInfo", results)
                    deferred.resolve(this)
                }
                .fail { error -> deferred.reject(error!!) }

        return deferred.promise
    }

    override fun retrieveTransaction(ctx: Context, status: Int?): Promise<MutableList<Transaction>, Json> {
        val deferred = deferred<MutableList<Transaction>,Json>()

        // TODO: handle status query param
        WSClientWithView(ctx, "GET", "/service/transaction", ArrayList(), HashMap()).requestWithView(ctx.getString(R.string.loading))
                .success { json ->
                    val transactions = this.prepareOutputTransations(json!!)
                    // A null result from prepareOutputTransations rejects with an empty-object
                    // Json.
                    if (transactions == null) {
                        deferred.reject(Json("{}"))
                        return@success
                    }
                    deferred.resolve(transactions.toMutableList())
                }
                .fail { error -> deferred.reject(error!!) }

        return deferred.promise
    }

}
