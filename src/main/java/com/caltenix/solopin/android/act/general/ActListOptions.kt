/*
 * Builds the "more options" screen from six RecyclerViews, one for each section: calls, additional
 * services, payment, funds, user and general. Each section is a list of
 * RvListOptionsAdapter.ViewModel entries. An entry holds a title, an icon, a description and a
 * ViewEvent whose onClickItem starts the matching activity. prepareOptions wires every list the
 * same way, so the sections differ only in their entries. The layout and the bar flag are set
 * before the base onCreate, and the action bar is configured after it.
 */
package com.caltenix.solopin.android.act.general

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.call.ActListContact
import com.caltenix.solopin.android.act.call.ActListRate
import com.caltenix.solopin.android.act.call.ActRecentCall
import com.caltenix.solopin.android.act.sales.ActListCard
import com.caltenix.solopin.android.act.sales.addbalance.ActABListReceipt
import com.caltenix.solopin.android.act.sales.addbalance.ActSelectAmount
import com.caltenix.solopin.android.act.sales.aditionalservice.ActASListReceipt
import com.caltenix.solopin.android.act.sales.aditionalservice.ActTpSelectAccount
import com.caltenix.solopin.android.act.user.ActEditUserProfile
import com.caltenix.solopin.android.adp.RvListOptionsAdapter
import com.caltenix.solopin.android.models.Product

/**
 * Description: Muestra todas las opciones de SoloPin
 */
class ActListOptions : ActivityCustomAppCompat()  {

    /**
     * Creates a new one-column GridLayoutManager and adapter on each call. A LayoutManager can be
     * attached to only one RecyclerView, so these objects must not be shared between sections.
     */
    private fun prepareOptions(recyclerView: RecyclerView, items : List<RvListOptionsAdapter.ViewModel>){
        // A span count of 1 makes the grid lay items out as a single vertical list.
        val llmOption = GridLayoutManager(this, 1)
        val adapter = RvListOptionsAdapter(this, items)
        recyclerView.layoutManager = llmOption
        // Fixed size is declared for every section, and no code in this class adds or removes
        // entries once the list is set up.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        // Nested scrolling is switched off for each section list, so none of them takes part in
        // nested scrolling with its parent view.
        recyclerView.isNestedScrollingEnabled = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // showBarTitle is cleared before setContentView and the base onCreate, so the flag is
        // already false when the base class runs; the subtitle and logo set below take the title's
        // place.
        showBarTitle = false
        setContentView(R.layout.activity_more_options)
        super.onCreate(savedInstanceState)

        // These action-bar calls come after super.onCreate, once the base class has finished its
        // own setup.
        showActionBarSubtitle(getString(R.string.more_options))
        showBtnBack()
        showLogoActionBar()

        // Call admin
        val callRecyclerView: RecyclerView = findViewById(R.id.rv_options_call)
        // The RecyclerView lookups in this method are typed non-null. If rv_options_call or any
        // other section id is missing from activity_more_options, Kotlin throws at the assignment
        // and onCreate fails. Entries are shown in list order: recent calls, contacts, rates.
        val callList = arrayListOf(

                RvListOptionsAdapter.ViewModel(getString(R.string.recent_call), R.drawable.ic_recent_calls_accent, getString(R.string.msg_recent_call), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActRecentCall::class.java))
                    }
                }),

                RvListOptionsAdapter.ViewModel(getString(R.string.contact), R.drawable.ic_contact_list, getString(R.string.msg_contacts), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActListContact::class.java))
                    }
                }),

                RvListOptionsAdapter.ViewModel(getString(R.string.rates_call), R.drawable.ic_menu_topup, getString(R.string.msg_rates_calls), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActListRate::class.java))
                    }
                }))
        prepareOptions(callRecyclerView, callList)


        // Additional services
        val asRecyclerView: RecyclerView = findViewById(R.id.rv_options_as)
        val asList = arrayListOf(

                RvListOptionsAdapter.ViewModel(getString(R.string.option_topup), R.drawable.ic_option_topup, getString(R.string.msg_topup), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        // The plain topup entry opens ActTpSelectAccount with no extra. The
                        // national recharge entry below opens the same activity but adds a product
                        // id.
                        startActivity(Intent(this@ActListOptions, ActTpSelectAccount::class.java))
                    }
                }),

                RvListOptionsAdapter.ViewModel(getString(R.string.option_national_recharge), R.drawable.ic_national_recharge, getString(R.string.msg_national_recharge), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        val intentLocalRecharge = Intent(this@ActListOptions, ActTpSelectAccount::class.java)
                        // "extra_product" carries the LOCAL_TOPUP product id. The key and value
                        // match what ActMainOptions sends for its national recharges tile, so both
                        // entry points open ActTpSelectAccount the same way.
                        intentLocalRecharge.putExtra("extra_product", Product.PRODUCT.LOCAL_TOPUP.id)
                        startActivity(intentLocalRecharge)
                    }
                }),

                RvListOptionsAdapter.ViewModel(getString(R.string.payment_history), R.drawable.ic_menu_history, getString(R.string.msg_as_payments), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActASListReceipt::class.java))
                    }
                }))
        prepareOptions(asRecyclerView, asList)


        // Payment
        val paymentRecyclerView: RecyclerView = findViewById(R.id.rv_options_payment)
        // The payment section has a single entry, but it still goes through prepareOptions so it
        // is set up like the other sections.
        val paymentList = arrayListOf(

                RvListOptionsAdapter.ViewModel(getString(R.string.debit_credit_cards), R.drawable.ic_creditcard_accent, getString(R.string.manage_cards), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActListCard::class.java))
                    }
                }))
        prepareOptions(paymentRecyclerView, paymentList)


        // Funds
        val fundsRecyclerView: RecyclerView = findViewById(R.id.rv_options_funds)
        val fundsList = arrayListOf(

                RvListOptionsAdapter.ViewModel(getString(R.string.add_funds), R.drawable.ic_navigation_funds, getString(R.string.msg_add_funds), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActSelectAmount::class.java))
                    }
                }),

                RvListOptionsAdapter.ViewModel(getString(R.string.funds_transactions), R.drawable.ic_menu_history, getString(R.string.msg_funds_transactions), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActABListReceipt::class.java))
                    }
                }))
        prepareOptions(fundsRecyclerView, fundsList)


        // User
        val userRecyclerView: RecyclerView = findViewById(R.id.rv_options_user)
        val userList = arrayListOf(
                RvListOptionsAdapter.ViewModel(getString(R.string.profile), R.drawable.ic_menu_profile_accent, getString(R.string.msg_profile), object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActEditUserProfile::class.java))
                    }
                }))
        prepareOptions(userRecyclerView, userList)


        // General
        val generalRecyclerView: RecyclerView = findViewById(R.id.rv_options_general)
        val generalList = arrayListOf(
                RvListOptionsAdapter.ViewModel(getString(R.string.about_application), R.drawable.ic_about_application, "", object : RvListOptionsAdapter.ViewEvent{
                    override fun onClickItem(item: RvListOptionsAdapter.ViewModel) {
                        startActivity(Intent(this@ActListOptions, ActAboutApplication::class.java))
                    }
                }))
        prepareOptions(generalRecyclerView, generalList)
    }
}
