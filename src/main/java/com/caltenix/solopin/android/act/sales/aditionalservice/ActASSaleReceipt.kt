/*
 * Shows the receipt screen for an additional-service sale by reusing ActSaleReceipt. The two
 * overrides supply an AdSale as the sale model and this screen's own layout. After the parent's
 * setup, the dashboard button is hidden and the primary button takes over its role.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.os.Bundle
import android.view.View
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.sales.ActSaleReceipt
import com.caltenix.solopin.android.models.AdSale
import com.caltenix.solopin.android.models.Sale
import kotlinx.android.synthetic.main.activity_receipt_as_details.*
import org.json.JSONObject

class ActASSaleReceipt : ActSaleReceipt() {

    override fun initSale(sale: JSONObject): Sale {
        return AdSale(this, sale)
    }

    override fun defineContentView() {
        setContentView(R.layout.activity_receipt_as_details)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        btn_dashboard?.visibility = View.GONE
        btn_primary?.text = getString(R.string.dashboard)
        // performClick still runs the dashboard button's listener while that button is GONE, so
        // the existing dashboard action is reused.
        btn_primary?.setOnClickListener { btn_dashboard?.performClick() }
    }
}
