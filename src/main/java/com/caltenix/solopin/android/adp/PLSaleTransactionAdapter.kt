/*
 * Builds sale transaction rows from row_transaction_item in the same way as
 * ASSaleTransactionAdapter, but without the carrier and country line. A fresh row is inflated on
 * every call and filled only when the "invoice" property is a JSONObject. Each field fails on its
 * own, giving empty text or leaving the view untouched.
 */
package com.caltenix.solopin.android.adp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.models.Transaction
import com.caltenix.solopin.android.utils.Utils
import org.json.JSONObject

class PLSaleTransactionAdapter (val ctx: Context, val items: List<Transaction>): SaleTransactionAdapter() {

    private val layoutInflater = LayoutInflater.from(ctx)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val transaction = getItem(position) as Transaction
        // A throw from getProperty or a non-JSONObject value sets invoice to null, which skips all
        // the field binding below.
        var invoice : JSONObject? = try { transaction.getProperty("invoice") as JSONObject } catch (e: Exception) {null}
        // The row is inflated anew on every call rather than taken from convertView.
        val view = layoutInflater.inflate(R.layout.row_transaction_item, null, true)

        if (invoice != null) {
            view?.findViewById<TextView>(R.id.tx_receipt_number)?.apply {
                // Produces the localized label, a colon and the id, such as the label followed by
                // ": 1042".
                text = try {
                    String.format(
                        "%s: %s",
                        ctx.getString(R.string.receipt_number),
                        transaction.getProperty("invoice_id")
                    )
                } catch (e: Exception) {
                    ""
                }
            }

            view?.findViewById<TextView>(R.id.tx_amount)?.apply {
                text = try {
                    // Converting through toString accepts numbers and numeric strings alike; "abc"
                    // or a null total throws and empties the amount.
                    Utils.formatMoney(transaction.getProperty("total").toString().toDouble())
                } catch (e: Exception) {
                    ""
                }
            }
            invoice?.apply {
                var invoiceStatus: JSONObject? = null
                invoiceStatus = try {
                    // An absent, JSON-null or unreadable "invoice_status" gives a null status
                    // object.
                    if (invoice.has("invoice_status") && !invoice.isNull("invoice_status"))
                        invoice.getJSONObject("invoice_status") ?: throw Exception()
                    else
                        null
                } catch (e: Exception) {
                    null
                }

                val statusText: String? = invoiceStatus?.optString("name", null)

                // Without a status name, tx_status keeps whatever text the layout defines.
                statusText?.apply {
                    view?.findViewById<TextView>(R.id.tx_status)?.apply {
                        text = statusText
                    }
                }
            }

            view?.findViewById<TextView>(R.id.tx_date)?.apply {
                // A missing or non-String "date_created" leaves the date empty.
                text = transaction.getProperty("date_created") as? String
            }

            view?.findViewById<TextView>(R.id.tx_payment_method)?.apply {
                text = preparePaymentMethodText(transaction)
            }
        }

        return view
    }
}
