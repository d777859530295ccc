/*
 * Binds a list of ProductAmount entries to the rows of a ListView or similar AdapterView, one row
 * per entry in list order. getView reuses the recycled row when one is passed in and otherwise
 * inflates row_product_item. It then fills in the amount and description text and, when a carrier
 * id was supplied, a carrier logo loaded through Picasso.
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
import com.caltenix.solopin.android.models.ProductAmount
import com.caltenix.solopin.android.utils.Utils

/**
 * carrier_id is fixed for the adapter's whole life, so either every row gets the carrier logo or
 * none does.
 */
class ProductListAdapter(val ctx: Context, val items: List<ProductAmount>, private val carrier_id: Int? = null) : BaseAdapter() {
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
        val productAmount: ProductAmount = this.getItem(position) as ProductAmount
        var mrowView = rowView

        if (mrowView == null) {
            // The row is inflated without a parent; the adapter view attaches the returned row
            // itself.
            mrowView = this.layoutInflater.inflate(R.layout.row_product_item, null, false)
        }
        val tx_amount: TextView? = mrowView?.findViewById(R.id.tx_amount)
        if (tx_amount != null) {
            var _tx = ""
            // Any failure while reading or casting the amount, such as a missing value or one that
            // is not an Int, leaves the text empty instead of stopping the row from drawing.
            try {
                _tx = Utils.formatMoney(productAmount.getProperty("amount") as Int)
            } catch (e: Exception) {
            }

            tx_amount?.setText(_tx)
        }

        val tx_amount_description: TextView? = mrowView?.findViewById(R.id.tx_amount_description)
        if (tx_amount_description != null) {
            var _tx = ""
            try {
                _tx = productAmount.getProperty("description") as String
            } catch (e: Exception) {
            }

            tx_amount_description.setText(_tx)
        }

        val iv_logo: ImageView? = mrowView?.findViewById(R.id.iv_logo)
        if (carrier_id != null) {
            Picasso.get().load(Common.getLogoTpCarrier(ctx as Activity, carrier_id)).into(iv_logo);
        }

        return mrowView!!
    }
}
