/*
 * Implements the balance top-up sale: quoting a product plan, buying it, and listing balance
 * transactions against the balance endpoints. Each operation wraps a request in a deferred, stores
 * response data back into this model's JSON, and resolves with the model or the parsed list. The
 * productPlan property must hold a JSON object with product_plan_id before calculate or buy is
 * called.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class PlSale(ctx:Context,dataValues:JSONObject):Sale(ctx,dataValues) {
    companion object {
        /**
         * Builds a temporary sale with empty data only so it can issue the transaction request.
         * The status value is passed along but not placed in the request.
         */
        fun getTransactionsBalance(ctx:Context,status:Int? = Transaction.STATUS.COMPLETED.code):Promise<List<Transaction>,Json> {
            return PlSale(ctx, JSONObject()).retrieveTransaction(ctx,status)
        }

    }
    override fun buy(): Promise<Sale,Json> {
        var returnObj:Deferred<Sale,Json> = deferred()
        var productPlanId:Int? = null
        // If productPlan is missing or has no product_plan_id, the request is still sent, with a
        // null id.
        try { productPlanId = (getProperty("productPlan") as JSONObject).getInt("product_plan_id") } catch (e:Exception) { }
        var paramsOfRequest = arrayListOf(Pair("product_plan_id",productPlanId),
            Pair("pay_provider_data",getProperty("pay_provider_data")))
        var wsClient = WSClientWithView(ctx!!,
            "POST", "/placcount/balance/buy",paramsOfRequest)
        wsClient.requestWithView(ctx!!.getString(R.string.add_funds)).success {
            // The whole response body is kept under "response" so that callers can read it from
            // the resolved sale.
            setProperty("response",it?.obj()!!)
            returnObj.resolve(this)
        }.fail {
            returnObj.reject(it!!)
        }
        return returnObj.promise

    }
    override fun calculate(): Promise<PlSale,Json> {
        var returnObj:Deferred<PlSale,Json> = deferred()
        var productPlan:JSONObject? = null
        try { productPlan = dataValues?.getJSONObject("productPlan") } catch (e:Exception) { }
        // This rejects without any network call when productPlan is absent or is not a JSON
        // object.
        if(productPlan == null) returnObj.reject(Json("{'msg':'invalid product plan'}"))
        else {
            var wsClient = WSClientWithView(ctx!!,
                "GET", "/placcount/balance/calculate", arrayListOf(Pair("product_plan_id",productPlan.getInt("product_plan_id"))))
            wsClient.requestWithView(ctx!!.getString(R.string.calculating)).success {
                var result:JSONObject? = null
                try { result = it!!.obj().getJSONObject("res") } catch (e: Exception) { }
                if (result == null)
                    returnObj.reject(Json("{}"))
                else {
                    // The quote from "res" is stored as "invoiceInfo", so a following buy or
                    // display can read it from the same instance.
                    dataValues?.put("invoiceInfo", result)
                    returnObj.resolve(this)
                }
            }.fail {
                returnObj.reject(it!!)
            }
        }
        return returnObj.promise
    }
    override fun retrieveTransaction(ctx: Context,status:Int?):Promise<List<Transaction>,Json> {
        val returnObj:Deferred<List<Transaction>,Json> = deferred()
        var wsClient = WSClientWithView(ctx,"GET","/placcount/balance/transaction", arrayListOf())
        wsClient.requestWithView(ctx.getString(R.string.payment_history)).success {
            var transactions:List<Transaction>? = null
            // Parsing is delegated to the inherited prepareOutputTransations. A null result from
            // it becomes a rejection with an empty JSON object.
            transactions = prepareOutputTransations(it!!)

            if(transactions == null)
                returnObj.reject(Json("{}"))
            else
                returnObj.resolve(transactions!!)
        }.fail {
            returnObj.reject(it!!)
        }
        return returnObj.promise
    }
}
