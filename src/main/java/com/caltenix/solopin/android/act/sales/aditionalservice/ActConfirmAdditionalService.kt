/*
 * Confirms an additional-service sale by overriding the hooks of ActSaleConfirmation. It wraps the
 * sale info in an AdSale and shows the plan amount. After the sale's calculate() succeeds, it
 * lists payment method, account, country, carrier and total. On confirm it calls buy() and opens
 * the receipt screen with the returned transaction data. The confirm button is put into loading
 * before confirm() runs and gets completed() on every outcome.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.sales.ActSaleConfirmation
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.AdSale
import com.caltenix.solopin.android.models.Sale
import com.caltenix.solopin.android.utils.Utils
import com.caltenix.solopin.android.views.ButtonAnimated
import org.json.JSONObject

class ActConfirmAdditionalService : ActSaleConfirmation() {

    private var amount: String? = null

    /**
     * Asks before leaving. The positive choice returns to ActMainOptions and closes this screen.
     * The negative choice does nothing, so the purchase screen stays open.
     */
    private fun cancel() {
        Common.showConfirmationAlert(this, object : Common.AlertEvent {
            override fun onClickNegative() {}

            override fun onClickPositive() {
                val intent = Intent(this@ActConfirmAdditionalService, ActMainOptions::class.java)
                intent.flags = 0
                startActivity(intent)
                finish()
            }
        }, getString(R.string.confirm_cancel_purchase), getString(R.string.yes_cancel), getString(R.string.continue_buying))
    }

    override fun confirm() {
        // Without a sale there is nothing to buy, so the button is reset here; otherwise it would
        // stay in its loading state.
        if (sale == null) {
            Common.showToast(this, getString(R.string.sale_not_found))
            findViewById<ButtonAnimated>(R.id.btn_confirm)?.completed()
            return
        }
        // The callbacks switch to the UI thread with runOnUiThread before touching views. always()
        // resets the button whether buy succeeded or failed.
        sale!!.buy().success { transaction ->
            runOnUiThread {
                intent = Intent(this, ActASSaleReceipt::class.java)
                // The whole transaction data is passed as a JSON string under this key.
                intent.putExtra("extra_transaction_id", transaction.dataValues.toString())
                Common.clearHistoryStack(intent)
                startActivity(intent)
                finish()
            }
        }.fail { error ->
            runOnUiThread {
                WSClientWithView.showErrorFromWs(this, error)
            }
        }.always {
            runOnUiThread {
                findViewById<ButtonAnimated>(R.id.btn_confirm)?.completed()
            }
        }
    }

    /**
     * The base class receives an AdSale for the sale JSON.
     */
    override fun initSale(saleInfo: JSONObject): Sale {
        return AdSale(this, saleInfo)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = false
        // The layout is set before super.onCreate, so the base onCreate runs with these views
        // already present.
        setContentView(R.layout.activity_as_confirmation_sale)
        super.onCreate(savedInstanceState)

        showActionBarSubtitle(R.string.confirm)
        showBtnBack()
        showLogoActionBar()

        // A missing productPlan or amount throws, either from getDouble or from !! on null, and
        // the catch turns that into an empty amount string.
        amount = try {
            Utils.formatMoney(sale?.dataValues?.getJSONObject("productPlan")?.getDouble("amount")!!)
        } catch (e: Exception) {
            ""
        }
        findViewById<TextView>(R.id.tx_amount_recharge)?.visibility = View.GONE
        findViewById<TextView>(R.id.tx_amount_recharge)?.text = amount
        Common.showView(findViewById<TextView>(R.id.tx_amount_recharge), true)
        findViewById<ButtonAnimated>(R.id.btn_confirm)?.setOnClickListener {
            findViewById<ButtonAnimated>(R.id.btn_confirm)?.loading()
            confirm()
        }
        findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
            cancel()
        }
        findViewById<TextView>(R.id.tx_terms_conditions)?.setOnClickListener {
            openTermsAndConditions()
        }

    }

    override fun retrieveInformation() {
        // Old rows are removed first, so a repeated call does not append duplicate rows.
        findViewById<LinearLayout>(R.id.lyt_conf_elements)?.visibility = View.GONE
        findViewById<LinearLayout>(R.id.lyt_conf_elements)?.removeAllViews()

        sale!!.calculate().success {
            Log.i(LOG_TAG, it.dataValues.toString())
            preparePaymentMethodElement()
            // The account falls back to the not-available text when the property is absent.
            elements[getString(R.string.account)] = sale?.getStringProperty("account", getString(R.string.short_not_available))!!
            var country: String
            var carrier: String

            // A missing property or a non-object value makes the cast or getString throw, and the
            // name becomes the not-available text.
            try {
                country = ((sale?.getProperty("country") as JSONObject)).getString("name")
            } catch (e: Exception) {
                country = getString(R.string.short_not_available)
            }
            try {
                carrier = ((sale?.getProperty("carrier") as JSONObject)).getString("name")
            } catch (e: Exception) {
                carrier = getString(R.string.short_not_available)
            }
            elements[getString(R.string.country)] = country
            elements[getString(R.string.carrier)] = carrier
            // The elements are filled in a fixed sequence: payment method, account, country,
            // carrier, then total. Rendering happens only after all of them are set.
            prepareTotalElement()
            runOnUiThread {
                renderElements(findViewById<LinearLayout>(R.id.lyt_conf_elements))
                Common.showView(findViewById<LinearLayout>(R.id.lyt_conf_elements), true)
            }
        }.fail {
            // When calculate() fails, the screen closes because there is no invoice to show.
            runOnUiThread {
                Common.showToast(this, getString(R.string.error_retrieving_invoice_info))
                finish()
            }
        }
    }

    companion object {
        val LOG_TAG = ActConfirmAdditionalService::class.java.canonicalName!!
        val EXTRA_SALE = "extra_sale"
    }
}
