/*
 * Shows the list of additional-service sale transactions and opens a receipt detail for the tapped
 * one. onCreate sets the layout and toolbar, attaches the item click handler, then calls
 * loadListData. loadListData fetches the transactions through AdSale and stores them in the
 * inherited transactions field. It then fills the list on the UI thread, or shows an error message
 * if the request fails. The click handler reads that same field by position, so taps only resolve
 * once a load has succeeded.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.sales.ActDetailReceipt
import com.caltenix.solopin.android.act.sales.ActivityListReceipt
import com.caltenix.solopin.android.adp.ASSaleTransactionAdapter
import com.caltenix.solopin.android.models.AdSale
import kotlinx.android.synthetic.main.activity_list_receipt.*
import org.json.JSONObject

class ActASListReceipt : ActivityListReceipt() {

    override fun loadListData() {
        //Progress Visibility
        showLoading(lv_payment_history)

        // The AdSale is built with an empty JSONObject only to run the transaction request, and
        // both callbacks route their view changes through runOnUiThread.
        AdSale(this, JSONObject()).retrieveTransaction(this)
                .success{ response ->
                    this.transactions = response
                    // The field is assigned before the UI block, so the adapter and the click
                    // handler share one list.
                    runOnUiThread {

                        //Adapter
                        lv_payment_history?.adapter = ASSaleTransactionAdapter(this, this.transactions!!)
                        //List Visibility
                        showList(lv_payment_history, this.transactions?.size)
                    }
                }
                .fail{
                    runOnUiThread {
                        showListError(getString(R.string.msg_error_retrieving_transactions))
                    }
                }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        //Parent Class
        super.showBarTitle = false
        // The layout and showBarTitle are set before super.onCreate, so both are in place while
        // the parent's onCreate runs.
        setContentView(R.layout.activity_list_receipt)
        super.onCreate(savedInstanceState)

        //Toolbar
        super.showBtnBack()
        super.showLogoActionBar()
        super.showActionBarSubtitle(getString(R.string.payment_history))

        //Item Click
        lv_payment_history?.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            val detail = Intent(this@ActASListReceipt, ActDetailReceipt::class.java)
            // The transaction's JSON text is passed, indexed by the same position the adapter
            // shows.
            detail.putExtra(ActDetailReceipt.EXTRA_TRANSACTION, transactions!![position].toString())
            startActivityForResult(detail, REQUEST_CODE_TRANSACTION_DETAIL)
        }

        //Request Data
        loadListData()
    }

}
