/*
 * Sets the call-detail layout before handing the rest of creation to the base activity's onCreate,
 * with no state or logic of its own.
 */
package com.caltenix.solopin.android.act.call

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat

class ActDetailCall : ActivityCustomAppCompat() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_detail_call)
        super.onCreate(savedInstanceState)
    }
}
