/*
 * Shows the call rate zones for one country, whose code arrives in the `EXTRA_COUNTRY` intent
 * extra. `onCreate` reads the extra, or shows a toast and closes when it is absent. Otherwise it
 * sets up the action bar and the bottom dialer navigation, then calls `loadListData`. That method
 * fetches the zones asynchronously and switches the screen to its loading, list or error state.
 * `retryButton` runs the same fetch again.
 */
package com.caltenix.solopin.android.act.call

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.RateZoneListAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.frg.FrgNavigationBottom
import com.caltenix.solopin.android.models.RateZone
import kotlinx.android.synthetic.main.activity_list_rate_zone.*

class ActListRateZone: ActivityListSelect() {


    private var country_iso2: String? = null


    private fun loadListData() {

        showLoading(this.lv_zone)
        // The `!!` holds because `onCreate` returns before reaching `loadListData` whenever
        // `country_iso2` is null.
        RateZone.retrieveZones(this, country_iso2!!) success { zones ->
            runOnUiThread {
                lv_zone.adapter = RateZoneListAdapter(this, zones)
                showList(this.lv_zone, zones.size)
            }
        } fail {
            runOnUiThread {
                showListError(getString(R.string.error_retrieving_zones))
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        setContentView(R.layout.activity_list_rate_zone)
        super.onCreate(savedInstanceState)

        // A missing extra yields null, and any exception while reading is also turned into null,
        // so both lead to the toast-and-finish branch.
        country_iso2 = try{
            intent.getStringExtra(EXTRA_COUNTRY)
        }catch(e: Exception) { null}

        if(country_iso2 == null){
            Common.showToast(this, getString(R.string.rate_not_available))
            finish()
            return
        }

        showBtnBack()
        showLogoActionBar()
        showActionBarSubtitle(getString(R.string.rate_zone_title, country_iso2))

        fragmentManager.beginTransaction().apply {
            add(R.id.fl_navigation_bottom,  FrgNavigationBottom().showDialerCall())
            commit()
        }

        loadListData()
    }

    override fun retryButton()  {
        loadListData()
    }

    companion object {
        const val EXTRA_COUNTRY = "extra_country"
    }
}
