/*
 * Lists top-up countries by name and icon, reusing convertView rows and loading each icon through
 * Picasso.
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
import com.caltenix.solopin.android.models.TopupCountry
import io.realm.RealmModel

class CountryListAdapter (val ctx: Context, val items: List<RealmModel>) : BaseAdapter()
{
    private val layoutInflater = LayoutInflater.from(ctx)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items.get(position)

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        // items must hold only TopupCountry objects for this cast to succeed.
        val country : TopupCountry = getItem(position) as TopupCountry

        if(view == null){
            view = layoutInflater.inflate(R.layout.row_country_item, null, false)
        }

        view?.findViewById<TextView>(R.id.tx_country_name)?.apply {
            text = country.name
        }

        val icon = view?.findViewById<ImageView>(R.id.iv_icon)
        // The icon is looked up from country_iso2, so ctx must be an Activity and the code must be
        // non-null, or this throws; Picasso sets the image on iv_icon once it has loaded.
        Picasso.get()
            .load(Common.getIconCountry(ctx as Activity, country.country_iso2!!))
            .into(icon)

        // Either the recycled row or the freshly inflated one is returned.
        return view!!
    }
}
