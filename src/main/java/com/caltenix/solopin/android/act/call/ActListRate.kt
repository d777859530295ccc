/*
 * Lists call rates by country and opens the zone rates of the tapped country. loadListData first
 * fetches the countries through retrieveCountries, then on success reads them from the local
 * database with findCountries and binds them to the list. A failure in either step shows the same
 * error, and retryButton simply runs the whole load again.
 */
package com.caltenix.solopin.android.act.call

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.RateCountryListAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.models.RateCountry
import io.realm.RealmModel
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_list_rate.*

/**
 * Listado de tarifas por paises
 */
class ActListRate : ActivityListSelect() {

    private fun loadListData() {
        showLoading(lv_country)
        RateCountry.retrieveCountries(this).success {
            // The promise callbacks may run off the main thread, so the database query and adapter
            // update are posted to the UI thread, as is the error in fail.
            runOnUiThread {
                RateCountry.findCountries("", object: DbHelper.ResultEvent {
                    override fun onError() {
                        showListError(getString(R.string.error_retrieving_rates))
                    }

                    override fun <E : RealmModel> onFindResult(result: RealmResults<E>) {
                        lv_country.adapter = RateCountryListAdapter(this@ActListRate, result)
                        showList(lv_country, result.size)
                    }
                })
            }
        }.fail {
            runOnUiThread {
                showListError(getString(R.string.error_retrieving_rates))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        setContentView(R.layout.activity_list_rate)
        super.onCreate(savedInstanceState)
        showLogoActionBar()
        showBtnBack()

        showActionBarSubtitle(getString(R.string.rates_call))

        lv_country?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                var selected: RateCountry? = null
                try {
                    // A failed lookup or cast is swallowed and leaves selected null, which shows
                    // the invalid country toast instead of navigating.
                    selected = lv_country.adapter.getItem(pos) as RateCountry
                } catch (e: Exception) {
                }
                if (selected == null) {
                    Common.showToast(this@ActListRate, getString(R.string.invalid_country))
                    return
                }
                val intent = Intent(this@ActListRate, ActListRateZone::class.java)
                // Only the country's ISO2 code is passed, so ActListRateZone receives this code
                // and not the RateCountry object.
                intent.putExtra("extra_country", selected.Country_iso2)
                startActivity(intent)
            }
        }

        loadListData()
    }

    override fun retryButton() {
        loadListData()
    }
}
