/*
 * Shows the confirmation step for adding balance, on top of ActSaleConfirmation. onCreate shows
 * the plan amount and wires the confirm, cancel and terms controls. retrieveInformation asks the
 * sale to calculate, then builds the payment and total elements and renders them, closing the
 * screen if calculation fails. confirm buys the sale and opens the receipt screen with the result,
 * and puts the confirm button back from its loading state once the purchase resolves.
 */
package com.caltenix.solopin.android.act.sales.addbalance

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.sales.ActSaleConfirmation
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.PlSale
import com.caltenix.solopin.android.models.Sale
import com.caltenix.solopin.android.utils.Utils
import com.caltenix.solopin.android.views.ButtonAnimated
import org.json.JSONObject

class ActConfirmAddBalance : ActSaleConfirmation() {

    companion object {
        val LOG_TAG = ActConfirmAddBalance::class.java.canonicalName!!

        val TAG_DIALOG_TERMS_AND_CONDITIONS = "dialog_terms_and_conditions"
    }

    /**
     * Builds the sale for this screen as a PlSale from the given JSON.
     */
    override fun initSale(saleInfo: JSONObject): Sale =
        PlSale(this, saleInfo)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the title flag and layout are in place when the base
        // class's onCreate runs.
        showBarTitle = true
        setContentView(R.layout.activity_confirm_add_balance)
        super.onCreate(savedInstanceState)

        var prodMsg = ""
        // A null sale, a missing productPlan or amount, or a non-numeric amount throws and is
        // swallowed, leaving prodMsg empty so the amount view shows blank text.
        try {
            val amount = sale?.dataValues
                ?.getJSONObject("productPlan")?.getDouble("amount")
            prodMsg = Utils.formatMoney(amount!!)
        } catch (ignored: Exception) { }
        // Hidden first, then shown through Common.showView once the text is set.
        findViewById<TextView>(R.id.tx_amount_recharge)?.visibility = View.GONE
        findViewById<TextView>(R.id.tx_amount_recharge)?.text = prodMsg
        Common.showView(findViewById<TextView>(R.id.tx_amount_recharge)!!, true)

        findViewById<ButtonAnimated>(R.id.btn_confirm)?.setOnClickListener(View.OnClickListener {
            // Puts the button into its loading state; confirm calls completed() to end it.
            findViewById<ButtonAnimated>(R.id.btn_confirm)?.loading()
            confirm()
        })
        findViewById<Button>(R.id.btn_cancel)?.setOnClickListener(View.OnClickListener {
            cancel()
        })
        findViewById<TextView>(R.id.tx_terms_conditions)?.setOnClickListener(View.OnClickListener {
            openTermsAndConditions()
        })
    }

    private fun cancel() {
        val event = object : Common.AlertEvent {
            override fun onClickPositive() {
                val intent = Intent(this@ActConfirmAddBalance, ActMainOptions::class.java)
                // No launch flags; finish() then removes this screen so the journey is abandoned.
                // The negative choice does nothing and keeps the user here.
                intent.flags = 0
                startActivity(intent)
                finish()
            }

            override fun onClickNegative() {}
        }

        val cancelJourney = getString(R.string.confirm_cancel_add_funds)
        Common.showConfirmationAlert(
            this, event,
            cancelJourney,
            getString(R.string.yes_cancel),
            getString(R.string.continue_adding)
        )
    }

    override fun confirm() {
        // Without a sale there is nothing to buy, so the button is completed here, or it would
        // stay loading.
        if (sale == null)
        {
            Common.showToast(this, getString(R.string.sale_not_found))
            findViewById<ButtonAnimated>(R.id.btn_confirm)?.completed()
            return
        }
        sale!!.buy()
            .success { s: Sale ->
                runOnUiThread {
                    // Assigns the activity's own intent property; it carries the bought sale's
                    // dataValues as a JSON string under extra_transaction_id.
                    intent = Intent(this@ActConfirmAddBalance, ActABSaleReceipt::class.java)
                    intent.putExtra("extra_transaction_id", s.dataValues.toString())
                    Common.clearHistoryStack(intent)
                    startActivity(intent)
                    finish()
                }
            }
            .fail { errorDataValues ->
                runOnUiThread { WSClientWithView.showErrorFromWs(this@ActConfirmAddBalance, errorDataValues) }
            }
            .always {
                // Ends the loading state started by the click listener, whether the purchase
                // succeeded or failed.
                runOnUiThread {
                    findViewById<ButtonAnimated>(R.id.btn_confirm)?.completed()
                }
            }
    }

    override fun retrieveInformation() {
        // The layout is hidden and emptied before recalculating so elements from an earlier call
        // are not rendered twice.
        findViewById<LinearLayout>(R.id.lyt_conf_elements)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.lyt_conf_elements)?.removeAllViews()

        // Requires sale to be set; the element preparation runs in the success callback and only
        // rendering is moved to the UI thread.
        sale!!.calculate().
            success {
                preparePaymentMethodElement()
                prepareTotalElement()

                runOnUiThread {
                    renderElements(findViewById<LinearLayout>(R.id.lyt_conf_elements)!!)
                    Common.showView(findViewById<LinearLayout>(R.id.lyt_conf_elements)!!, true)
                }
            }
            .fail {
                runOnUiThread {
                    Common.showToast(this, getString(R.string.error_retrieving_invoice_info))
                    // Without calculated totals the screen cannot be confirmed, so it closes.
                    finish()
                }
            }
    }
}
