/*
 * Lists balance top-up transactions from PlSale.getTransactionsBalance. It shows a loading state
 * first, then either the list, an empty-list message, or an error with a toast. Tapping a row
 * opens ActDetailReceipt for a result with that transaction as a string, so an annulment there
 * triggers the reload in ActivityListReceipt. transactions is stored before the adapter is built,
 * so the click handler can index it by position.
 */
package com.caltenix.solopin.android.act.sales.addbalance

import android.content.Intent
import android.os.Bundle
import android.widget.ListView

import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.sales.ActDetailReceipt
import com.caltenix.solopin.android.act.sales.ActivityListReceipt
import com.caltenix.solopin.android.common.Common

class ActABListReceipt : ActivityListReceipt() {

    override fun loadListData() {
        showLoading(findViewById<ListView>(R.id.lv_payment_history))

        com.caltenix.solopin.android.models.PlSale
            .getTransactionsBalance(this)
            .success { data ->
                transactions = data
                val adapter =
                    com.caltenix.solopin.android.adp.PLSaleTransactionAdapter(this@ActABListReceipt, data)
                if (data.isEmpty()) {
                    // View changes are wrapped in runOnUiThread, so they run on the UI thread
                    // whichever thread delivers the callback.
                    runOnUiThread {
                        showListError(
                            getString(R.string.msg_theres_no_transactions),
                            false
                        )
                    }
                } else {
                    runOnUiThread {
                        findViewById<ListView>(R.id.lv_payment_history)?.adapter = adapter
                        showList(findViewById<ListView>(R.id.lv_payment_history))
                    }
                }
            }
            .fail { error ->
                runOnUiThread {
                    showListError()
                    Common.showToast(
                        this,
                        getString(R.string.error_retrieving_transactions)
                    )
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true

        setContentView(R.layout.activity_history_payment)
        super.onCreate(savedInstanceState)

        showBtnBack()
        showLogoActionBar()
        val subtitle = getString(R.string.funds_transactions)
        showActionBarSubtitle(subtitle)


        findViewById<ListView>(R.id.lv_payment_history)?.setOnItemClickListener { _, _, posicion, _ ->
            val i = Intent(this@ActABListReceipt, ActDetailReceipt::class.java)
            // Row positions match transactions indexes because the adapter is built from that same
            // list. Rows exist only after success has set it, which is why the non-null assertion
            // holds.
            i.putExtra(ActDetailReceipt.EXTRA_TRANSACTION, transactions!![posicion].toString())
            startActivityForResult(i, REQUEST_CODE_TRANSACTION_DETAIL)
        }

        // The initial load comes after the click listener is attached; retries and annulment
        // results call the same method again.
        loadListData()
    }
}
