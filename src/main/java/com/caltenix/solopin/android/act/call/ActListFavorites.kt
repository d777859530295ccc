/*
 * Hosts the favourites screen as two fragments added in one transaction on creation: FrgList in
 * fl_list and a bottom navigation fragment set up by showDialerCall in fl_navigation_bottom.
 */
package com.caltenix.solopin.android.act.call

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.frg.FrgList
import com.caltenix.solopin.android.frg.FrgNavigationBottom

/**
 * Listado de favoritos
 */
class ActListFavorites : ActivityCustomAppCompat() {

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        setContentView(R.layout.activity_list_favorites)
        super.onCreate(savedInstanceState)
        showLogoActionBar()
        showBtnBack()

        // Carga fragmentos
        val ft = fragmentManager.beginTransaction()
        ft.add(R.id.fl_list, FrgList())
            .add(R.id.fl_navigation_bottom, FrgNavigationBottom().showDialerCall())
        // commit schedules the transaction, so the fragments attach after onCreate returns rather
        // than immediately.
        ft.commit()
    }
}
