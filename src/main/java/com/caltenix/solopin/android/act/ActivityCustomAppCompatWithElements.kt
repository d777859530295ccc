/*
 * Activity base that keeps an ordered map of labels to values and renders each pair as a
 * row_confirm_sale_element row added to lyt_conf_elements.
 */
package com.caltenix.solopin.android.act

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.caltenix.solopin.android.R

abstract class ActivityCustomAppCompatWithElements : ActivityCustomAppCompat() {

    /**
     * Insertion order decides the row order; putting a repeated key replaces its value and keeps
     * its place.
     */
    val elements:LinkedHashMap<String,String> = LinkedHashMap()

    /**
     * Each call appends a fresh set of rows, since existing children of lyt_conf_elements are not
     * removed.
     */
    fun renderElements(layout: View) {
        val inflater:LayoutInflater=LayoutInflater.from(this)

        for (entry:Map.Entry<String,String> in elements) {
            val key=entry.key
            val value=entry.value

            val conf_element=inflater.inflate(R.layout.row_confirm_sale_element,null,true)
            val tx_label=conf_element?.findViewById<TextView>(R.id.tx_label)
            val tx_value=conf_element?.findViewById<TextView>(R.id.tx_value)

            tx_label?.text=key
            tx_value?.text=value

            val lyt=findViewById<LinearLayout>(R.id.lyt_conf_elements)
            lyt?.addView(conf_element)
        }
    }
}
