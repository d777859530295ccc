/*
 * Country selection list built on ActivityListSelect, loading its layout before the parent's
 * onCreate and wiring its back button.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import kotlinx.android.synthetic.main.activity_bp_list_country.*

class ActBpListCountry : ActivityListSelect() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_bp_list_country)
        super.onCreate(savedInstanceState)
        // The bill back button acts like the system back key.
        btn_bill_back?.setOnClickListener { onBackPressed() }
    }

    override fun retryButton() {
        TODO("not implemented")
    }
}
