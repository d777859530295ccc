/*
 * Lists top-up carriers by name and logo, reusing convertView rows and loading each logo image
 * through Picasso.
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
import com.caltenix.solopin.android.models.TopupCarrier
import io.realm.RealmModel

class CarrierListAdapter (val ctx: Context, val items: List<RealmModel>) : BaseAdapter()
{
    private val layoutInflater = LayoutInflater.from(ctx)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        // items must hold only TopupCarrier objects for this cast to succeed.
        val carrier : TopupCarrier = getItem(position) as TopupCarrier

        if(view == null){
            view = layoutInflater.inflate(R.layout.row_carrier_item, null, false)
        }

        view?.findViewById<TextView>(R.id.tx_carrier_name)?.apply {
            text = carrier.name
        }

        val logo = view?.findViewById<ImageView>(R.id.iv_logo)
        // ctx has to be an Activity and carrier.id must be non-null, or this throws; Picasso
        // fetches the image asynchronously and sets it on iv_logo when it is ready.
        Picasso.get()
            .load(Common.getLogoTpCarrier(ctx as Activity, carrier.id!!))
            .into(logo)

        // view is non-null here because it was either supplied as convertView or inflated above.
        return view!!
    }
}
