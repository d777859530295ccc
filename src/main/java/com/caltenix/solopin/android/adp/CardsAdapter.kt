/*
 * Lists saved payment cards, each row pairing a card-type icon with a masked card number. getView
 * inflates a new row each time and reads the type id and the number from the PaymentItem.
 */
package com.caltenix.solopin.android.adp

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.utils.Utils

class CardsAdapter (val ctx: Context, val items: List<PaymentItem>) : BaseAdapter()
{
    private val layoutInflater = LayoutInflater.from(ctx)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position) as PaymentItem
        val view = layoutInflater.inflate(R.layout.row_card_item, null, true)
        val id_card_type = try {
            // Any value that is not an Int, including null, leaves id_card_type null.
            item.getProperty("id_card_type") as Int
        } catch (e: Exception) {
            null
        }
        val iconId = PaymentItem.getDrawableCard(ctx, id_card_type)

        // The icon is set only when both the type id and its drawable resolve; otherwise the
        // layout's default image remains.
        if(id_card_type != null && iconId != null) {
            view?.findViewById<ImageView>(R.id.iv_card_type)?.apply {
                setImageDrawable(ResourcesCompat.getDrawable(ctx.resources, iconId, null))
            }
        }

        view?.findViewById<TextView>(R.id.tx_item_name)?.apply {
            text = try {
                // A missing dataValues or card_number, or a failure inside maskCard, shows an
                // empty string instead.
                Utils.maskCard(item.dataValues?.getString("card_number")!!)
            } catch (e: Exception) {
                ""
            }
        }

        return view
    }
}
