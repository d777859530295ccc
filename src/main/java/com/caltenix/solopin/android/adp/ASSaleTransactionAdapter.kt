/*
 * Builds list rows for sale transactions, filling row_transaction_item from each Transaction's
 * properties and its nested invoice JSON. getView inflates a fresh row on every call and fills it
 * only when the "invoice" property is a JSONObject; otherwise the bare layout is returned. Each
 * field is read in its own try block or null check, so one bad value blanks only its own TextView.
 * The carrier and country line appears only when the provider info holds both names.
 */
package com.caltenix.solopin.android.adp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.models.Transaction
import com.caltenix.solopin.android.utils.Utils
import org.json.JSONObject

class ASSaleTransactionAdapter (val ctx: Context, val items: List<Transaction>): SaleTransactionAdapter() {

    private val layoutInflater = LayoutInflater.from(ctx)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val transaction = getItem(position) as Transaction
        // If getProperty throws or returns anything other than a JSONObject, invoice becomes null
        // and the row is left unfilled.
        var invoice : JSONObject? = try { transaction.getProperty("invoice") as JSONObject } catch (e: Exception) {null}
        val view = layoutInflater.inflate(R.layout.row_transaction_item, null, true)

        if(invoice != null) {
            view?.findViewById<TextView>(R.id.tx_receipt_number)?.apply {
                // Joins the localized label and the id, giving the label followed by ": 1042"; any
                // thrown error leaves the text empty.
                text = try {
                    String.format(
                        "%s: %s",
                        ctx.getString(R.string.receipt_number),
                        transaction.getProperty("invoice_id"))
                } catch (e: Exception) {
                    ""
                }
            }

            // Set Info Carrier & Country
            val info: JSONObject? = try {
                transaction.getProperty("provider_aditional_info") as JSONObject
            } catch (e: Exception) {
                null
            }
            info?.apply {
                view?.findViewById<TextView>(R.id.tx_aditional_info)?.apply {
                    text = try {
                        // The view is shown only once both keys are read, so a missing
                        // "countryname" or "carriername" keeps it hidden.
                        String.format("%s | %s",
                            info.getString("countryname"),
                            info.getString("carriername")).also { Common.showView(this) }
                    } catch (e: Exception) {
                        null
                    }
                }
            }

            view?.findViewById<TextView>(R.id.tx_amount)?.apply {
                text = try {
                    // The value is converted through its string form, so 12.5 and "12.5" both
                    // format as 12.5, while a null or non-numeric total throws and leaves the
                    // amount empty.
                    Utils.formatMoney(transaction.getProperty("total").toString().toDouble())
                } catch (e: Exception) {
                    ""
                }
            }
            invoice?.apply {
                var invoiceStatus: JSONObject? = null
                invoiceStatus = try {
                    // A missing or JSON-null "invoice_status" gives no status, and so does any
                    // error while reading it.
                    if (invoice.has("invoice_status") && !invoice.isNull("invoice_status"))
                        invoice.getJSONObject("invoice_status") ?: throw Exception()
                    else
                        null
                } catch (e: Exception) {
                    null
                }

                val statusText: String? = invoiceStatus?.optString("name", null)

                // tx_status is written only when a name exists; otherwise the layout's default
                // text stays.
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
