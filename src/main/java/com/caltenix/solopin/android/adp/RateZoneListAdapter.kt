/*
 * Renders rate zones as list rows that show a zone name, a formatted rate and a country icon. The
 * name comes from a nested JSON object stored under "zone", while the rate and the country code
 * are read from the RateZone itself. Rows are reused when recycled and inflated from
 * row_rate_zone_item otherwise.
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
import com.caltenix.solopin.android.models.RateZone
import com.caltenix.solopin.android.utils.Utils

import org.json.JSONObject

class RateZoneListAdapter(val ctx: Context, val items: List<RateZone>) : BaseAdapter() {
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
        val rateZone: RateZone = this.getItem(position) as RateZone
        // An empty JSONObject is passed as the default, and with an empty object the zone_name
        // lookup below throws and leaves the name blank.
        val zone: JSONObject = rateZone.getProperty("zone", JSONObject()) as JSONObject
        var mrowView = rowView

        if (mrowView == null) {
            mrowView = this.layoutInflater.inflate(R.layout.row_rate_zone_item, null, false)
        }
        val tx_zone_name: TextView? = mrowView?.findViewById(R.id.tx_zone_name)
        if (tx_zone_name != null) {
            var _tx = ""
            try {
                // getString throws JSONException when zone_name is missing, and the catch turns
                // that into an empty label.
                _tx = zone.getString("zone_name")
            } catch (e: Exception) {
            }

            tx_zone_name?.setText(_tx)
        }

        val tx_zone_rate: TextView? = mrowView?.findViewById(R.id.tx_zone_rate)
        if (tx_zone_rate != null) {
            var _tx = ""
            try {
                // The rate must be stored as a Double; an Int or null value fails the cast and
                // leaves the rate text empty.
                _tx = Utils.formatRate(rateZone.getProperty("rate") as Double)
            } catch (e: Exception) {
            }

            tx_zone_rate?.setText(_tx)
        }

        // The zone row layout uses the iv_thumbnail_rate id for its icon view.
        val iv_thumbnail_zone: ImageView? = mrowView?.findViewById(R.id.iv_thumbnail_rate)
        Picasso.get().load(Common.getIconCountry((ctx as Activity), rateZone.getStringProperty("country_iso2", "")!!)).into(iv_thumbnail_zone)

        return mrowView!!
    }
}
