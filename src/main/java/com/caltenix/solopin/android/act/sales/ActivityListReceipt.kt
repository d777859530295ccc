/*
 * Base class for transaction lists. Subclasses fetch data and fill transactions in loadListData,
 * which also serves as the retry action. When a child screen returns RESULT_CODE_ANULATED,
 * whatever its request code, the balance is refreshed and the list reloaded; any other result code
 * is ignored.
 */
package com.caltenix.solopin.android.act.sales

import android.content.Intent

import com.caltenix.solopin.android.act.ActivityListSelect

abstract class ActivityListReceipt : ActivityListSelect() {

    companion object {
        const val EXTRA_FILTER = "extra_filter"
        const val REQUEST_CODE_TRANSACTION_DETAIL = 1
        const val RESULT_CODE_ANULATED = 2
    }

    var transactions: List<com.caltenix.solopin.android.models.Transaction>? = null

    abstract fun loadListData()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (resultCode) {
            RESULT_CODE_ANULATED -> {
                retrieveBalance()
                loadListData()
            }
        }
    }

    override fun retryButton() {
        loadListData()
    }
}
