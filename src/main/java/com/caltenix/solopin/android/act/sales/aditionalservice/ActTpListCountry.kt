/*
 * Shows the top-up countries, filtered by the search box, and returns the ISO2 code of the tapped
 * country to the caller. loadData shows the loading state, calls TopupCountry.retrieveCountries
 * and, on success, queries TopupCountry.findCountries with the current search text. The result is
 * bound to lv_country through CountryListAdapter. Each change to the search text reloads without
 * animation, and retryButton reloads with no filter. The returned code is put under the same key
 * string that ActTpListCarrier reads as its country extra.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.CountryListAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.models.TopupCountry
import io.realm.RealmModel
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_list_country.*

class ActTpListCountry : ActivityListSelect() {

    override fun onCreate(savedInstanceState: Bundle?) {

        showBarTitle = false
        setContentView(R.layout.activity_list_country)

        super.onCreate(savedInstanceState)

        showLogoActionBar()
        showBtnBack()
        showSearchView()
        showActionBarSubtitle(getString(R.string.select_country))

        // loadData starts before the click listener is set; the list only fills once the
        // asynchronous retrieval finishes.
        loadData()

        lv_country?.setOnItemClickListener { _, _, position, _ ->

            var item: TopupCountry? = null
            try {
                // A failed cast is swallowed, so a bad row ends in the invalid_country toast
                // rather than an exception.
                item = lv_country?.adapter?.getItem(position) as TopupCountry
            } catch (e: Exception) {
            }

            if (item == null) {
                Common.showToast(this, getString(R.string.invalid_country))
                return@setOnItemClickListener
            }

            val i = Intent()
            // Only country_iso2 is returned, not the whole TopupCountry.
            i.putExtra(EXTRA_COUNTRY, item.country_iso2)
            setResult(Activity.RESULT_OK, i)
            finish()

        }
    }

    // A null query is passed on to findCountries unchanged; showWithAnimation only changes how
    // showList displays the list.
    private fun loadData(query: String? = null, showWithAnimation: Boolean = true) {

        showLoading(lv_country)

        // retrieveCountries runs on every load, including each search change, before the database
        // query.
        TopupCountry.retrieveCountries(this)
            .success {
                runOnUiThread {
                    TopupCountry.findCountries(
                        query,
                        object : DbHelper.ResultEvent {
                            override fun onError() {
                                runOnUiThread {
                                    showListError(getString(R.string.msg_error_countries_not_found))
                                }
                            }

                            override fun <E : RealmModel> onFindResult(result: RealmResults<E>) {
                                runOnUiThread {
                                    lv_country?.let {
                                        it.adapter = CountryListAdapter(
                                            this@ActTpListCountry,
                                            result as MutableList<TopupCountry>
                                        )
                                    }
                                    showList(
                                        lv_country,
                                        result.size,
                                        true,
                                        getString(R.string.msg_error_countries_not_found),
                                        false,
                                        showWithAnimation
                                    )
                                }
                            }

                        })
                }
            }
            .fail {
                runOnUiThread {
                    showListError(getString(R.string.msg_error_countries_not_found))
                }
            }

    }

    override fun onChangeQuerySearch(query: String) {
        super.onChangeQuerySearch(query)
        // Search reloads pass false for showWithAnimation, so the list does not animate while the
        // user types.
        loadData(query, false)
    }

    override fun retryButton() {
        // Retry calls loadData with the defaults, so any active search text is not applied to the
        // reload.
        loadData()
    }

    companion object {
        val REQUEST_CODE = 1
        val RESULT_CODE_SUCCESS = 1
        val EXTRA_COUNTRY = "extra_country"
        val LOG_TAG = ActTpListCountry::class.java.canonicalName!!
    }

}
