/*
 * Backs a sectioned contact list. Callers append section headers and contact rows to one ordered
 * list, and each position is drawn with the layout for its row kind. getItemViewType tells the two
 * kinds apart, and getView inflates the matching layout and fills its single text field.
 * getViewTypeCount reports both kinds so the list view keeps separate recycling pools.
 */
package com.caltenix.solopin.android.adp.call

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.models.Contact

class AdpContactList(val ctx: Context) : BaseAdapter() {
    val inflater: LayoutInflater = LayoutInflater.from(ctx)!!
    /**
     * Rows are shown in insertion order, so a section's contacts must be added right after its
     * header.
     */
    private val rows = ArrayList<Row>()

    companion object {
        const val VIEW_TYPE_ITEM = 0
        const val VIEW_TYPE_SECTION = 1
    }

    open abstract class Row()

    class Section(val text: String) : Row()
    class ContactItem(val contact: Contact): Row()

    //VIEW - ITEM
    private fun renderItem(view: ViewGroup, contact: ContactItem) {
        val tx_contact_name = view.findViewById<TextView>(R.id.tx_contact_name)

        tx_contact_name?.text = contact.contact.name
    }

    //VIEW - SECTION
    private fun renderSection(view: ViewGroup, section: Section) {
        val tx_contact_section_title = view.findViewById<TextView>(R.id.tx_contact_section_title)

        tx_contact_section_title?.text = section.text
    }

    /**
     * Each add refreshes the list at once, so adding many rows calls notifyDataSetChanged once per
     * row.
     */
    fun addItem(item: ContactItem) {
        rows.add(item)

        notifyDataSetChanged()
    }

    fun addSection(section: Section) {
        rows.add(section)

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return rows.size
    }

    override fun getItem(position: Int): Any = rows[position]

    /**
     * Ids are simply positions.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getItemViewType(position: Int): Int {
        // Any Row that is not a Section counts as an item and is later cast to ContactItem in
        // getView.
        return if (getItem(position) is Section) VIEW_TYPE_SECTION else VIEW_TYPE_ITEM
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView

        if(getItemViewType(position) == VIEW_TYPE_ITEM) {
            view = inflater.inflate(R.layout.row_contact_item, parent, false)
            this.renderItem(view as ViewGroup, getItem(position) as ContactItem)
        }
        else if(getItemViewType(position) == VIEW_TYPE_SECTION) {
            view = inflater.inflate(R.layout.row_contact_section, parent, false)
            this.renderSection(view as ViewGroup, getItem(position) as Section)
        }

        return view!!
    }

    override fun getViewTypeCount(): Int {
        // Must match the number of view type constants, because getItemViewType has to return a
        // value from 0 up to this count minus one.
        return 2
    }
}
