/*
 * Lists option rows in a RecyclerView, each row built from a ViewModel holding a name, an optional
 * drawable icon, a description and a click callback. onCreateViewHolder inflates row_options_item
 * and caches its views in a ViewHolder. onBindViewHolder copies the ViewModel's fields into those
 * views and makes the whole row forward taps to the ViewModel's viewEvent.
 */
package com.caltenix.solopin.android.adp

import android.content.Context
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.caltenix.solopin.android.R

import java.util.ArrayList

open class RvListOptionsAdapter(val ctx: Context, val items: List<ViewModel> = ArrayList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var inflater: LayoutInflater?

    init {
        this.inflater = LayoutInflater.from(ctx)
    }

    /**
     * Returns null instead of throwing when position is outside the list.
     */
    fun getItem(position: Int): ViewModel? {
        var item: ViewModel? = null

        try {
            item = this.items[position]
        } catch (e: Exception) {
        }

        return item
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val item = this.getItem(position)
        val vh: ViewHolder = holder as ViewHolder
        vh.tx_name?.setText(item?.name)
        vh.tx_description?.setText(item?.description)

        // The listener captures the item bound at this moment, so a tap reports the ViewModel of
        // the row's current binding.
        vh.lyt_holder?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (item != null) {
                    if (item.viewEvent != null) {
                        item.viewEvent!!.onClickItem(item!!)
                    }
                }
            }
        })

        // The icon is set only when one is given, and item itself must be non-null at this point.
        if (item!!.icon != null) {
            // Context.getDrawable(int) exists from API 21 onward; older versions go through
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                vh.iv_icon?.setImageDrawable(ctx.getDrawable(item!!.icon!!))
            } else {
                vh.iv_icon?.setImageDrawable(ctx.resources.getDrawable(item!!.icon!!))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // The row is inflated against parent so its layout params apply, but it is not attached,
        // because RecyclerView adds it itself.
        val view: View = inflater!!.inflate(R.layout.row_options_item, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lyt_holder: ViewGroup?
        var tx_name: TextView? = null
            private set
        var tx_description: TextView? = null
            private set
        var iv_icon: ImageView?

        init {
            // The row layout's root must be a ViewGroup, since itemView is cast to one and used as
            // the click target.
            this.lyt_holder = itemView as ViewGroup
            tx_name = itemView.findViewById(R.id.tx_name)
            tx_description = itemView.findViewById(R.id.tx_description)
            iv_icon = itemView.findViewById(R.id.iv_icon)
        }
    }

    interface ViewEvent {
        fun onClickItem(item: ViewModel)
    }

    class ViewModel(
            var name: String? = null,
            @DrawableRes var icon: Int? = null,
            var description: String? = null,
            var viewEvent: ViewEvent
    ) {

    }
}
