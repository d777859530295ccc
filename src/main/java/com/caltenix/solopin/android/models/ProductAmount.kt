/*
 * Fetches the amounts that can be bought for a product and payment source, and turns each entry of
 * the response's res array into a ProductAmount model. The product id picks both the endpoint and
 * the loading message. The request runs through WSClientWithView with that message, and the parsed
 * list reaches callers through a Kovenant promise.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class ProductAmount(ctx: Context, dataValues: JSONObject) : Model(ctx, dataValues) {
    companion object {

        val LOG_TAG: String = ProductAmount::class.java.canonicalName

        fun retrieveProductAmount(ctx: Context, productId: Int, paymentProviderId: Int,
                                  params:ArrayList<Pair<String, Any>> = arrayListOf()): Promise<List<ProductAmount>, Json> {
            val deferred =  deferred<List<ProductAmount>, Json>()

            // The cast does not copy, so payment_source_id is appended to the very list the caller
            // passed in.
            val queryParams = params as ArrayList<Pair<String, Any?>>
            queryParams.add("payment_source_id" to paymentProviderId)
            // SOLOPIN_BALANCE reads balance plans and LOCAL_TOPUP reads local top-up products. Any
            // other id falls back to the general top-up list. Each pair holds the client and the
            // text shown while it loads.
            val site = when(productId){
                Product.PRODUCT.SOLOPIN_BALANCE.id -> WSClientWithView(ctx, "GET", "placcount/balance/plan",
                        queryParams, hashMapOf<String, String>()) to ctx.getString(R.string.retrieving_amounts)
                Product.PRODUCT.LOCAL_TOPUP.id -> WSClientWithView(ctx, "GET", "product/provider/api/localtopup/products",
                        queryParams, hashMapOf<String, String>()) to ctx.getString(R.string.find_products)
                else -> WSClientWithView(ctx, "GET", "product/provider/api/topup/products",
                        queryParams, hashMapOf<String, String>()) to ctx.getString(R.string.find_products)
            }

            site.first
                    .requestWithView(site.second).success {
                        // A missing body, a missing res key or a failed parse all give an empty
                        // array, so the promise then resolves with an empty list rather than
                        // failing.
                        val json = try{it?.obj()?.getJSONArray("res")?:JSONArray()}catch (e:Exception){JSONArray()}

                val rs = arrayListOf<ProductAmount>()
                // For an empty array this is IntRange(0, -1), which runs zero times; for a length
                // of 3 it visits 0, 1 and 2.
                IntRange(0,json.length() - 1).forEach {
                    try {
                        rs.add(ProductAmount(ctx,json.getJSONObject(it)))
                    }
                    catch (e:Exception){Log.e(LOG_TAG, "error iterating product amount",e)
                    }

                }
              // Entries that failed to build were logged and skipped, so the list may be shorter
              // than res.
              deferred.resolve(rs) }.fail {
                        deferred.reject(it!!)

                    }

            return deferred.promise
        }

    }
}
