/*
 * Fetches the account's payment methods from the balance service and wraps each returned JSON
 * entry as a PaymentMethod model. The web request runs through a client that shows a labelled view
 * while it is in flight. The result is handed back through a Kovenant deferred so that callers
 * chain on success or failure.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class PaymentMethod(ctx:Context,dataValues: JSONObject?):Model(ctx,dataValues) {
    companion object {
        private val LOG_TAG = Call::class.java.canonicalName
        const val PAYMENT_METHOD_CARD = 1
        /**
         * Resolves with one model per element of the response's "res" array, in server order.
         * Transport failures are passed on unchanged.
         */
        fun retrievePaymentMethod(ctx:Context):Promise<List<PaymentMethod?>,Json> {
            val returnObj:Deferred<List<PaymentMethod?>,Json> = deferred()
            val wsClient = WSClientWithView(ctx,"GET","placcount/balance/payment_method", arrayListOf(), hashMapOf(), true)
            wsClient.requestWithView(ctx.getString(R.string.payment_method)).success {
                var resJSONArr:JSONArray? = null
                // A missing "res" key, a non-array "res" or an unparsable body all leave resResArr
                // null, which leads to a rejection with an empty JSON object.
                try { resJSONArr = it?.obj()?.getJSONArray("res") } catch (e:Exception) { }
                if(resJSONArr == null)
                    returnObj.reject(Json("{}"))
                else {
                    var returnList = arrayListOf<PaymentMethod?>()
                    for(i in 0 until resJSONArr!!.length()) { returnList.add(PaymentMethod(ctx,resJSONArr.getJSONObject(i))) }
                    returnObj.resolve(returnList)
                }
            }.fail {
                returnObj.reject(it!!)
            }
            return returnObj.promise
        }
    }
}
