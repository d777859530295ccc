/*
 * Shows receipt details using the activity_receipt_details layout. It reads the transaction id as
 * an int extra, where 0 is the default when the extra is absent.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat

class ActReceiptDetails : ActivityCustomAppCompat() {

    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_receipt_details)
        super.onCreate(savedInstanceState)
        if (intent.getIntExtra(EXTRA_TRANSACTION_ID, 0) == 0) {

        }
    }


    companion object {
        /**
         * This is the same key string that ActConfirmAdditionalService uses for its transaction
         * extra.
         */
        const val EXTRA_TRANSACTION_ID = "extra_transaction_id"
    }
}
