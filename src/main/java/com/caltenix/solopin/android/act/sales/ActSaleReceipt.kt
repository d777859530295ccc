/*
 * Shows the receipt screen for a finished sale. onCreate parses the sale JSON from the intent
 * extra and passes it to the subclass's initSale to get a Sale. It then shows the "msg" field of
 * that Sale's "response" property. If parsing fails, it shows an error toast and closes the
 * screen. Each of the two buttons opens its own target screen with the history stack cleared and
 * then finishes this one. defineContentView runs before super.onCreate, so subclasses that
 * override it set their layout at the same point.
 */
package com.caltenix.solopin.android.act.sales

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.call.ActKeypad
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.common.Common

import org.json.JSONObject

/**
 * SALE FINISHED, SHOW RECEIPT
 */
abstract class ActSaleReceipt : ActivityCustomAppCompat() {

    companion object {
        const val EXTRA_TRANSACTION_RESULT = "extra_transaction_id"
    }

    open fun defineContentView() {
        setContentView(R.layout.activity_receipt_details)
    }
    abstract fun initSale(sale: JSONObject): com.caltenix.solopin.android.models.Sale

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        defineContentView()
        super.onCreate(savedInstanceState)

        showLogoActionBar()

        var salejo: JSONObject? = null
        try {
            // A malformed or missing extra makes this throw, and the empty catch turns any such
            // failure into the null case handled below.
            salejo = JSONObject(intent.getStringExtra(EXTRA_TRANSACTION_RESULT))
        } catch (ex: Exception) {}

        if(salejo == null) {
            Common.showToast(
                this,
                getString(R.string.msg_error_transaction_not_found)
            )
            finish()
            // Returning here matters because everything after it assumes a parsed sale; a
            // subclass's onCreate still continues after super returns.
            return
        }

        findViewById<AppCompatImageView>(R.id.iv_success)?.visibility = View.GONE
        Common.showView(findViewById(R.id.iv_success), true)

        val sale = initSale(salejo)
        var response: JSONObject
        // If getProperty fails or "response" is not a JSONObject, an empty object is used instead,
        // so the message check below simply finds nothing.
        try {
            response = sale.getProperty("response") as JSONObject
        } catch (ex: Exception) {
            response = JSONObject()
        }

        // Checking both has and isNull skips a missing key and an explicit JSON null, leaving the
        // layout's default text in place.
        if (response.has("msg") && !response.isNull("msg")) {
            findViewById<TextView>(R.id.tx_msg_result)?.text = response.getString("msg")
        }

        // Both buttons follow the same steps: build the intent, clear its history stack, start it
        // and finish this screen; only the target differs.
        findViewById<Button>(R.id.btn_primary)?.setOnClickListener {
            val iClearStack = Intent(this@ActSaleReceipt, ActKeypad::class.java)
            Common.clearHistoryStack(iClearStack)
            startActivity(iClearStack)
            finish()
        }

        findViewById<Button>(R.id.btn_dashboard)?.setOnClickListener {
            val iClearStack = Intent(this@ActSaleReceipt, ActMainOptions::class.java)
            Common.clearHistoryStack(iClearStack)
            startActivity(iClearStack)
            finish()
        }
    }
}
