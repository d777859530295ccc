/*
 * Shows one row per country in a ListView or similar AdapterView, with the country name and an
 * icon that Picasso loads from the location Common.getIconCountry returns for the country's
 * Country_iso2 code. A row is reused when the framework hands one back and is inflated from
 * row_country_item otherwise.
 */
package com.caltenix.solopin.android.adp

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.models.RateCountry

import io.realm.RealmModel

/**
 * items is typed as RealmModel, but getView casts every entry to RateCountry, so the list must
 * hold only RateCountry objects.
 */
class RateCountryListAdapter(val ctx: Context, val items: List<RealmModel>) : BaseAdapter() {
    private val layoutInflater: LayoutInflater

    init {
        layoutInflater = LayoutInflater.from(ctx)
    }

    override fun getCount(): Int {
        return this.items.size
    }

    override fun getItem(position: Int): Any {
        return this.items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, rowView: View?, parent: ViewGroup?): View {
        val rateCountry: RateCountry = this.getItem(position) as RateCountry
        var mrowView = rowView

        if (mrowView == null) {
            mrowView = this.layoutInflater.inflate(R.layout.row_country_item, null, false)
        }
        val tx_country_name: TextView? = mrowView?.findViewById(R.id.tx_country_name)
        if (tx_country_name != null) {
            tx_country_name?.setText(rateCountry.Country_name)
        }

        val iv_thumbnail_rate: ImageView? = mrowView?.findViewById(R.id.iv_thumbnail_rate)
        // Country_iso2 must be non-null for every item and ctx must be an Activity, since both are
        // forced on this line.
        Picasso.get().load(Common.getIconCountry((ctx as Activity), rateCountry.Country_iso2!!)).into(iv_thumbnail_rate)

        return mrowView!!
    }
}
