/*
 * A transaction record built from a context and JSON values that can void itself on the server;
 * anulate returns a promise resolved with this object or rejected with error JSON.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class Transaction: Model {
  enum class STATUS(val code: Int) {
    COMPLETED(3)
  }

  constructor(ctx: Context, dataValues: JSONObject) : super(ctx, dataValues)

  fun anulate(): Promise<Transaction, Json> {
    val deferred = deferred<Transaction, Json>()
    // A missing or non-Int invoice_id makes the cast throw, so invoiceId becomes null instead of
    // failing the call.
    val invoiceId = try { getProperty("invoice_id") as Int } catch (_: Exception) { null }

    if (invoiceId != null) {
      WSClientWithView(ctx!!, "POST", String.format("/placcount/balance/anulate/%s", invoiceId),
      arrayListOf()).requestWithView(ctx!!.getString(R.string.void_transaction))
      .success {
        deferred.resolve(this)
      }
      .fail { err -> deferred.reject(err!!) }
    } else {
      // Without an invoice id no request is sent, and callers get a rejection carrying an empty
      // JSON object.
      deferred.reject(Json("{}"))
    }

    return deferred.promise
  }
}
