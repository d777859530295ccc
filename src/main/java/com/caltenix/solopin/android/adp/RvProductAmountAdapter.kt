/*
 * Shows each model item as one button labelled with its formatted amount and passes taps to the
 * adapter's event listener. onCreateViewHolder inflates a row whose root view is the button
 * itself. onBindViewHolder looks up the item by position, attaches the click handler and sets the
 * label.
 */
package com.caltenix.solopin.android.adp

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.models.Model
import com.caltenix.solopin.android.utils.Utils
import org.json.JSONObject

open class RvProductAmountAdapter(ctx: Context, items: List<Model> = mutableListOf(), event: RvCustomAdapter.RvItemEvent? = null) : RvCustomAdapter(ctx, items, event) {
    private fun clickButton(rowItem: JSONObject, button: Button) {
        event?.onPress(rowItem)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // If getModelItem returns null for this position, the holder is left as it was.
        val rowItem = getModelItem(position)

        if(rowItem != null) {
            val rowHolder = holder as ViewHolder

            // A new listener is set on each bind, so the captured rowItem is the one now at this
            // position and not one from an earlier binding of a recycled holder.
            rowHolder.btn_option?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    clickButton(rowItem, rowHolder.btn_option!!)
                }
            })

            if(rowItem.has("amount")) {
                rowHolder.btn_option?.text = Utils.formatMoney(rowItem.getDouble("amount"))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val view = inflater.inflate(R.layout.row_product_amount, parent,false)
        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast needs the root view of row_product_amount to be a Button; any other root throws
         * ClassCastException here.
         */
        var btn_option: Button? = itemView as Button
            private set
    }
}
