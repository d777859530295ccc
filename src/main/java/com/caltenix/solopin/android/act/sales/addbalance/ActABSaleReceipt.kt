/*
 * Top-up receipt screen that wraps the intent's JSON in a PlSale for the base receipt flow. It
 * then asks for a fresh balance, and this runs even when the base class has already finished the
 * screen because the sale was missing.
 */
package com.caltenix.solopin.android.act.sales.addbalance

import android.os.Bundle

import com.caltenix.solopin.android.act.sales.ActSaleReceipt

import org.json.JSONObject

class ActABSaleReceipt : ActSaleReceipt() {
    override fun initSale(sale: JSONObject): com.caltenix.solopin.android.models.Sale {
        return com.caltenix.solopin.android.models.PlSale(this,sale)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retrieveBalance()
    }
}
