/*
 * Screen for an online call that only inflates its layout on creation.
 */
package com.caltenix.solopin.android.act.call

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat

class ActOnlineCall: ActivityCustomAppCompat() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_online_call)
        super.onCreate(savedInstanceState)
    }
}
