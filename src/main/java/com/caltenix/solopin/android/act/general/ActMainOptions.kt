/*
 * Shows the home screen as a two-column grid of MainOptionRvAdapter.MainOptionsItem tiles, each
 * pairing an icon and a label with the activity class it opens. A settings button leads to
 * ActListOptions. One tile supplies its own MainOptionsItemEvent so it can add an extra to the
 * intent before starting its activity.
 */
package com.caltenix.solopin.android.act.general

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityNavigationCustomAppCompat
import com.caltenix.solopin.android.act.call.ActKeypad
import com.caltenix.solopin.android.act.sales.aditionalservice.ActBpListCountry
import com.caltenix.solopin.android.act.sales.aditionalservice.ActTpSelectAccount
import com.caltenix.solopin.android.adp.MainOptionRvAdapter
import com.caltenix.solopin.android.models.Product
import java.util.ArrayList

/**
 * Description: Muestra las opciones principales
 */
class ActMainOptions : ActivityNavigationCustomAppCompat() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)

        // Lookups here are nullable and used with safe calls, so a layout without these ids leaves
        // out the grid or the button instead of failing.
        val mainRecyclerView : RecyclerView? = findViewById(R.id.rv_main_options)

        val items = ArrayList<MainOptionRvAdapter.MainOptionsItem>()
        items.add(MainOptionRvAdapter.MainOptionsItem(R.drawable.ic_option_solopin_call, getString(R.string.option_solopin), ActKeypad::class.java))
        items.add(MainOptionRvAdapter.MainOptionsItem(R.drawable.ic_option_topup, getString(R.string.option_topup), ActTpSelectAccount::class.java))
        // This tile shares ActTpSelectAccount with the topup tile. Its onPress builds the intent
        // from item.activityToOpen and adds "extra_product" with the LOCAL_TOPUP id, the same
        // extra ActListOptions sends for national recharge.
        items.add(MainOptionRvAdapter.MainOptionsItem(R.drawable.ic_national_recharge, getString(R.string.national_recharges), ActTpSelectAccount::class.java,
                object : MainOptionRvAdapter.MainOptionsItem.MainOptionsItemEvent{

                    override fun onPress(item: MainOptionRvAdapter.MainOptionsItem) {
                        val intent = Intent(this@ActMainOptions, item.activityToOpen)
                        intent.putExtra("extra_product", Product.PRODUCT.LOCAL_TOPUP.id)
                        startActivity(intent)
                    }
                }))
        items.add(MainOptionRvAdapter.MainOptionsItem(R.drawable.ic_new_product_coming_soon, getString(R.string.new_product_coming_soon), ActBpListCountry::class.java))

        // A span count of 2 places the tiles two to a row, so the four items fill two rows.
        mainRecyclerView?.layoutManager = GridLayoutManager(this, 2)
        mainRecyclerView?.setHasFixedSize(true)
        val mainOptionsRvAdapter = MainOptionRvAdapter(this, items)
        mainRecyclerView?.adapter = mainOptionsRvAdapter

        val btnSettings : Button? = findViewById(R.id.btn_settings)
        btnSettings?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        startActivity(Intent(this@ActMainOptions, ActListOptions::class.java))
                    }
                }
        )

        App.getApplication(this.application)

        userNeedUpdate(false)
    }
}
