/*
 * Shows the carriers for one country and returns the id of the one the user taps to the calling
 * activity. onCreate reads the carrier type and the country ISO2 code from the intent, then calls
 * loadData. loadData picks the country, calls TopupCarrier.retrieveCarrier and, once that
 * succeeds, queries carriers for the country through TopupCarrier.findCarriers. The result is
 * bound to lv_carrier through CarrierListAdapter. A tap calls selectItem, which puts the carrier
 * id in the result intent and finishes; retryButton runs the same loadData path again.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.CarrierListAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.models.TopupCarrier
import com.caltenix.solopin.android.models.TopupCountry
import io.realm.RealmModel
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_list_carrier.*

class ActTpListCarrier : ActivityListSelect() {

    // Read from EXTRA_TYPE_CARRIER; selects which branch loadData takes (the bill payment type,
    // TYPE_CARRIER_BP, loads nothing).
    private var typeCarrier: String? = null
    // ISO2 code read from EXTRA_TYPE_COUNTRY, the same key string as
    // ActTpListCountry.EXTRA_COUNTRY; used only by the database lookup in loadData.
    private var countryIso2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // showBarTitle is set and the layout is attached before super.onCreate, so both are in
        // place when the base onCreate runs.
        showBarTitle = false
        setContentView(R.layout.activity_list_carrier)

        super.onCreate(savedInstanceState)

        showLogoActionBar()
        showBtnBack()
        showActionBarSubtitle(getString(R.string.carrier))

        // A missing type falls back to TYPE_CARRIER_TP.
        typeCarrier = intent.getStringExtra(EXTRA_TYPE_CARRIER)
        if (typeCarrier == null) {
            typeCarrier = TYPE_CARRIER_TP
        }
        // The country extra is required for every type, even TYPE_CARRIER_LOCAL_TP, which ignores
        // it in loadData.
        countryIso2 = intent.getStringExtra(EXTRA_TYPE_COUNTRY)
        if (countryIso2 == null) {
            Common.showToast(this, getString(R.string.msg_error_country_not_found))
            finish()
            return
        }

        // If the cast fails, the exception is swallowed and item stays null, so the user sees the
        // carrier_not_found toast instead of a crash.
        lv_carrier?.setOnItemClickListener { _, _, position, _ ->
            var item: TopupCarrier? = null
            try {
                item = lv_carrier?.adapter?.getItem(position) as TopupCarrier
            } catch (e: Exception) {
            }

            if (item == null) {
                Common.showToast(this, getString(R.string.carrier_not_found))
                return@setOnItemClickListener
            }

            selectItem(item)
        }

        loadData()

    }

    private fun loadData() {

        showLoading(lv_carrier)

        // Bill payment carriers are not loaded here
        if (typeCarrier == null || typeCarrier == TYPE_CARRIER_BP) return

        // Local top-up uses TopupCountry.nationalCountry; other types look up the first stored
        // TopupCountry whose country_iso2 equals countryIso2.
        val selectedCountry: TopupCountry? = if (typeCarrier == TYPE_CARRIER_LOCAL_TP) {
            TopupCountry.nationalCountry
        } else {
            DbHelper.dbInstance.where(TopupCountry::class.java)
                .equalTo("country_iso2", countryIso2).findFirst()
        }

        if (selectedCountry == null) {
            Common.showToast(this, getString(R.string.msg_error_carriers_not_found))
            showListError(getString(R.string.msg_error_carriers_not_found))
            return
        }

        // retrieveCarrier runs first; the list is read with findCarriers only after it succeeds,
        // using the resolved country's ISO2 code and null as the second argument.
        TopupCarrier.retrieveCarrier(this, selectedCountry)
            .success {
                runOnUiThread {
                    TopupCarrier.findCarriers(
                        selectedCountry.country_iso2!!, null, object :
                            DbHelper.ResultEvent {
                            override fun onError() {
                                runOnUiThread {
                                    showListError(getString(R.string.msg_error_carriers_not_found))
                                }
                            }

                            // The RealmResults are cast straight to MutableList<TopupCarrier> for
                            // the adapter; showList gets the result size and the not-found
                            // message.
                            override fun <E : RealmModel> onFindResult(result: RealmResults<E>) {
                                runOnUiThread {

                                    lv_carrier?.let {
                                        it.adapter =
                                            CarrierListAdapter(
                                                this@ActTpListCarrier,
                                                result as MutableList<TopupCarrier>
                                            )
                                    }
                                    showList(
                                        lv_carrier,
                                        result.size,
                                        true,
                                        getString(R.string.msg_error_carriers_not_found)
                                    )

                                }
                            }

                        }
                    )

                }
            }
            .fail {
                // A failed retrieval shows the same error as an empty or failed query, so the
                // retry button is the only way back.
                runOnUiThread {
                    showListError(getString(R.string.msg_error_carriers_not_found))
                }
            }

    }

    // Only the carrier id goes back under EXTRA_CARRIER_SELECTED with RESULT_OK; the caller has to
    // resolve the carrier from that id.
    private fun selectItem(carrier: TopupCarrier) {

        val i = Intent()
        i.putExtra(EXTRA_CARRIER_SELECTED, carrier.id)
        setResult(Activity.RESULT_OK, i)
        finish()

    }

    override fun retryButton() {
        loadData()
    }

    companion object {

        const val REQUEST_CODE = 2
        const val RESULT_SUCCESS = 1

        const val TYPE_CARRIER_TP = "type_carrier_topup"
        const val TYPE_CARRIER_BP = "type_carrier_bp"
        const val TYPE_CARRIER_LOCAL_TP = "type_carrier_local_topup"

        const val EXTRA_TYPE_CARRIER = "extra_type_carrier"
        const val EXTRA_TYPE_COUNTRY = "extra_country"
        const val EXTRA_CARRIER_SELECTED = "extra_carrier_selected"

    }

}
