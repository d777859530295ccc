/*
 * Base list adapter for sale transactions that adds one helper, which turns a transaction's
 * invoice payments into a comma-separated list of payment source names.
 */
package com.caltenix.solopin.android.adp

import android.util.Log
import android.widget.BaseAdapter
import com.caltenix.solopin.android.models.Transaction
import org.json.JSONArray
import org.json.JSONObject

abstract class SaleTransactionAdapter : BaseAdapter() {

    protected fun preparePaymentMethodText(transaction: Transaction): String {
        // A missing or non-object invoice, or one without invoice_payments, is logged and treated
        // as no payments, so the result is an empty string.
        val invoicePayments = try {
            val invoice = transaction.getProperty("invoice") as JSONObject

            invoice.getJSONArray("invoice_payments")
        } catch (e: Exception) {
            Log.e("", "", e)
            
            JSONArray()
        }

        var paymentMethodText = ""

        var itemCount = invoicePayments?.length() ?: 0
        var paymentName: String

        for (i in 0 until itemCount) {
            paymentName = try { invoicePayments.getJSONObject(i).getJSONObject("payment_source").getString("name") } catch (e: Exception) { "" }

            if(paymentName.isEmpty()) continue

            // A separator is added only once text already exists, so names Cash, blank, Card give
            // "Cash, Card".
            paymentMethodText = "${paymentMethodText}${String.format("%s%s", if(paymentMethodText.isEmpty()) "" else ", ", paymentName)}"
        }

        return paymentMethodText
    }
}
