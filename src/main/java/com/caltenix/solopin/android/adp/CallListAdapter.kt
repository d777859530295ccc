/*
 * Shows saved calls as rows with a name or phone number plus a formatted date, reusing convertView
 * when the list supplies one.
 */
package com.caltenix.solopin.android.adp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.utils.Utils
import io.realm.RealmModel

class CallListAdapter (val ctx: Context, val items: List<RealmModel>) : BaseAdapter()
{
    private val layoutInflater = LayoutInflater.from(ctx)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        // Every entry in items must be a Call, or this cast throws.
        val call: Call = getItem(position) as Call

        if(view == null){
            view = layoutInflater.inflate(R.layout.row_call_item, parent, false)
        }

        view?.findViewById<TextView>(R.id.tx_destination_phone)?.apply {
            // The contact name wins, and the formatted destination_phone is used only when name is
            // null.
            text = call.name ?: Utils.formatPhoneNumber(call.destination_phone)
        }

        view?.findViewById<TextView>(R.id.tx_date)?.apply {
            // A null date throws here, so every listed Call needs a date.
            text = Utils.getFormattedDateWithMonthNameAndTime(call.date!!)
        }

        return view!!
    }
}
