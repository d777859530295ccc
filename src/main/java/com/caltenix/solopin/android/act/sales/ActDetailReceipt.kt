/*
 * Shows the details of one transaction passed in as a JSON string extra. onCreate parses it, reads
 * its invoice, status and payments into the inherited elements collection, renders that collection
 * into a layout and decides whether the void button is shown. The button asks for confirmation and
 * then calls anulateTransaction. That method calls anulate() on the transaction: on success it
 * sets a result code for the caller and closes, on failure it shows the error, and in every case
 * it ends the button's loading state.
 */
package com.caltenix.solopin.android.act.sales

import android.os.Bundle
import android.view.View
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompatWithElements
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.Model
import com.caltenix.solopin.android.models.Transaction
import com.caltenix.solopin.android.utils.Utils
import com.caltenix.solopin.android.views.ButtonAnimated
import org.json.JSONArray
import org.json.JSONObject

class ActDetailReceipt: ActivityCustomAppCompatWithElements() {

    companion object {
        val LOG_TAG: String? = ActDetailReceipt::class.java.canonicalName
        /**
         * Intent key whose value must be the transaction's JSON text; onCreate gives up if it is
         * missing or unparseable.
         */
        val EXTRA_TRANSACTION = "extra_transaction"
    }

    private var transaction: Transaction? = null
    /**
     * True only when the product is marked voidable and the invoice is completed; it controls
     * whether the void button is visible.
     */
    private var isVoidable = false

    fun anulateTransaction() {
        val btnAnulate = findViewById<ButtonAnimated>(R.id.btn_anulate)
        btnAnulate?.loading()
        if (transaction == null) {
            Common.showToast(this, getString(R.string.error_retrieving_transaction))
            return
        }
        // Each callback is wrapped in runOnUiThread, so toasts, setResult, finish and button
        // updates happen on the main thread whichever thread the callback runs on.
        transaction!!.anulate()
            .success {
                runOnUiThread {
                    Common.showToast(this, getString(R.string.transaction_anulated))
                    // Result code RESULT_CODE_ANULATED tells the caller the transaction was voided.
                    setResult(ActivityListReceipt.RESULT_CODE_ANULATED)
                    finish()
                }
            }
            .fail {
                runOnUiThread {
                    WSClientWithView.showErrorFromWs(this, it)
                }
            }
            .always {
                runOnUiThread {
                    // The button is looked up again inside the callback rather than reusing the
                    // earlier local.
                    val btnAnulate = findViewById<ButtonAnimated>(R.id.btn_anulate)
                    btnAnulate?.completed()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        // The layout is set before super.onCreate, so it is already in place when the base class's
        // onCreate runs.
        setContentView(R.layout.activity_history_payment_detail)
        super.onCreate(savedInstanceState)
        showLogoActionBar()
        showBtnBack()
        showActionBarSubtitle(getString(R.string.payment_detail))

        // A missing extra or malformed JSON throws here, and the exception is swallowed, so
        // transaction stays null and the check below closes the screen.
        try {
            transaction = Transaction(this, JSONObject(intent.getStringExtra(EXTRA_TRANSACTION)))
        } catch (e: Exception) {}

        if (transaction == null) {
            Common.showToast(this, getString(R.string.error_retrieving_transaction))
            finish()
            return
        }

        // Each lookup falls back to an empty object or array, so later reads simply miss. Throwing
        // NullPointerException on purpose sends an absent key and an explicit JSON null down that
        // same fallback path.
        val invoice = try { transaction?.getProperty("invoice") as JSONObject } catch (e: Exception) { JSONObject() }
        val invoiceStatus = try { if (invoice.has("invoice_status") && !invoice.isNull("invoice_status")) invoice.getJSONObject("invoice_status") else throw java.lang.NullPointerException() } catch (e: Exception) { JSONObject() }
        val invoicePayments = try { if (invoice.has("invoice_payments") && !invoice.isNull("invoice_payments")) invoice.getJSONArray("invoice_payments") else throw java.lang.NullPointerException() } catch (e: Exception) { JSONArray() }

        elements.put(getString(R.string.date), try { transaction?.getProperty("date_created") as String } catch (e: Exception) { getString(R.string.short_not_available) })
        // The cast needs an Int; a String or Long value fails it and the row shows the
        // not-available text.
        elements.put(getString(R.string.receipt_number), try { (transaction?.getProperty("invoice_id") as Int).toString() } catch (e: Exception) { getString(R.string.short_not_available) })
        // An integer total such as 1500 is widened to 1500.0 before formatting.
        elements.put(getString(R.string.total), try { Utils.formatMoney((transaction?.getProperty("total") as Int).toDouble()) } catch (e: Exception) { getString(R.string.short_not_available) })
        elements.put(getString(R.string.status), try { if (invoiceStatus.has("name") && !invoiceStatus.isNull("name")) invoiceStatus.getString("name") else throw java.lang.NullPointerException() } catch (e: Exception) { getString(R.string.short_not_available) })

        isVoidable = try { (transaction?.getProperty("product_plan") as JSONObject).getJSONObject("product").getInt("voidable") == 1 } catch (e: Exception) { false }
        if (isVoidable) { // checking to avoid unnecessary evaluations
            // The status check runs only when the product allows voiding. For example, voidable 1
            // with a status id other than the COMPLETED code still hides the button.
            isVoidable = try { invoice.has("invoice_status_id") && !invoice.isNull("invoice_status_id") && invoice.getInt("invoice_status_id") == Transaction.STATUS.COMPLETED.code } catch (e: Exception) { false }
        }

        // Each payment adds a method row and a reference row under the same two labels.
        for (i in 0 until invoicePayments.length()) {
            val payment = invoicePayments.getJSONObject(i)
            elements.put(getString(R.string.payment_method), try { payment.getJSONObject("payment_source").getString("name") } catch (e: Exception) { getString(R.string.short_not_available) })
            elements.put(getString(R.string.payment_reference), try { if (payment.has("payment_provider_reference") && !payment.isNull("payment_provider_reference")) payment.getString("payment_provider_reference") else throw java.lang.NullPointerException() } catch (e: Exception) { getString(R.string.short_not_available) })
        }

        val lytConfElements = findViewById<View>(R.id.lyt_conf_elements)
        renderElements(lytConfElements)

        val btnAnulate = findViewById<ButtonAnimated>(R.id.btn_anulate)
        // GONE rather than INVISIBLE, so a hidden button takes up no space in the layout.
        btnAnulate?.visibility = if(!isVoidable) View.GONE else View.VISIBLE
        btnAnulate?.setOnClickListener {
            Common.showConfirmationAlert(
                this,
                object : Common.AlertEvent {
                    override fun onClickPositive() {
                        // Only the positive choice voids the transaction; the negative handler
                        // does nothing.
                        anulateTransaction()
                    }
                    override fun onClickNegative() {}
                },
                getString(R.string.confirm_void_transaction),
                getString(R.string.yes_void),
                getString(R.string.cancel)
            )
        }

    }
}
