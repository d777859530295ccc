/*
 * Abstract RecyclerView adapter base that holds a list of Model items, a LayoutInflater and an
 * optional press callback. Subclasses supply their own view holders and binding, and they read
 * each row's data through getModelItem.
 */
package com.caltenix.solopin.android.adp

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater

import com.caltenix.solopin.android.models.Model

import java.util.ArrayList

import org.json.JSONObject

abstract class RvCustomAdapter(val ctx: Context, val items: List<Model> = ArrayList(), var event: RvItemEvent? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        this.event = event
    }
    protected var inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(ctx)
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Returns the item's dataValues JSON, or null when the position is out of range or reading
     * dataValues throws.
     */
    protected fun getModelItem(position: Int): JSONObject? {
        var item: Model? = null

        try {
            item = this.items[position]
        } catch (e: Exception) {
        }

        if (item != null) {
            try {
                return item.dataValues
            } catch (e: Exception) {
            }
        }

        return null
    }

    interface RvItemEvent {
        fun onPress(item: JSONObject)
    }
}
