/*
 * Lets the user pick a payment method and, for card methods, a stored card, reporting each choice
 * to a host-supplied listener. The companion factory stores the add-card request code and the
 * listener. onCreateView caches the spinners and layout, and onViewCreated wires the listeners and
 * loads the methods asynchronously. Selecting a method clears the item state, reads its provider
 * id and calls retrieveItemAvailable, which fills the second spinner. The current-selection
 * getters treat spinner positions as one ahead of list indexes.
 */
package com.caltenix.solopin.android.frg

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button

import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.sales.ActManageCard
import com.caltenix.solopin.android.adp.PaymentItemAdapter
import com.caltenix.solopin.android.adp.PaymentMethodAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.models.PaymentMethod

import fr.ganfra.materialspinner.MaterialSpinner

class FrgPaymentMethod : Fragment() {
    /**
     * Only createFragmentWithEvent sets this. The add-card click force-unwraps it, so a fragment
     * built with the plain constructor throws on that click.
     */
    private var requestCodeAddCard: Int? = null
    var event: FrgPaymentMethodEvent? = null
    /**
     * Each card retrieval replaces the whole list for the current provider.
     */
    var paymentItems: List<PaymentItem>? = null
        private set
    var paymentMethods: List<PaymentMethod>? = null
        private set

    var sp_payment_method: MaterialSpinner? = null
        private set
    var sp_payment_item: MaterialSpinner? = null
        private set
    var btn_add_item: Button? = null
        private set
    var lyt_payment_item: View? = null
        private set

    /**
     * Position 3 returns paymentItems[2]. Position 0, or a missing spinner, yields null.
     */
    val currentPaymentItem: PaymentItem?
        get() {
            return if(paymentItemCurrentPosition != null && paymentItemCurrentPosition!! > 0)
                paymentItems?.get(paymentItemCurrentPosition!! - 1) else null
        }
    /**
     * A missing spinner gives position -1 here, which also yields null.
     */
    val currentPaymentMethod: PaymentMethod?
        get() {
            return if(paymentMethodCurrentPosition <=  0) null else
                paymentMethods?.get(paymentMethodCurrentPosition - 1)
        }
    val paymentItemCurrentPosition: Int?
        get() {
            return sp_payment_item?.selectedItemPosition ?: null
        }
    val paymentMethodCurrentPosition: Int
        get() {
            return sp_payment_method?.selectedItemPosition ?: -1
        }
    
    /**
     * Comes from the selected method's "payment_source_id" property. It is null when that value is
     * absent or not an Int, and hidePaymentItem resets it.
     */
    var paymentProvider: Int? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The views are kept in fields so that later listeners and async callbacks can reach them.
        return inflater.inflate(R.layout.fragment_select_payment_method, null, true).also {
            sp_payment_method = it.findViewById(R.id.sp_payment_method)
            sp_payment_item = it.findViewById(R.id.sp_payment_item)
            btn_add_item = it.findViewById(R.id.btn_add_item)
            lyt_payment_item = it.findViewById(R.id.lyt_payment_item)
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_add_item?.setOnClickListener {
            // The result goes to the host activity, not this fragment, under the code given to the
            // factory.
            activity.startActivityForResult(Intent(activity, ActManageCard::class.java), requestCodeAddCard!!)
        }
        PaymentMethod.retrievePaymentMethod(activity).success {
            paymentMethods = it.filterNotNull()
            val adapter = PaymentMethodAdapter(activity,
                    R.layout.sp_payment_method_item,
                    R.id.tx_title_item,
                    paymentMethods)
            // The success callback may run off the main thread, so the adapter is set through
            // runOnUiThread.
            activity.runOnUiThread {
                sp_payment_method?.adapter = adapter
                // A single method is selected automatically. Index 1 follows the one-position
                // offset used by currentPaymentMethod.
                if(paymentMethods!!.size == 1) sp_payment_method?.setSelection(1)
            }
        }
        /**
         * Payment method
         */
        sp_payment_method?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                hidePaymentItem()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Clearing first means an old provider and item layout never outlive a method
                // change, even when the new method has no provider.
                hidePaymentItem()
                if(position == -1) {
                    return
                }

                paymentMethods?.let {
                    it[position]?.also {
                        // The cast throws for a missing or non-Int value. The catch turns that
                        // into null, so retrieveItemAvailable returns at once.
                        paymentProvider = try {
                            it.getProperty("payment_source_id", null) as Int
                        } catch (e: Exception) {
                            null
                        }
                        // Only starts the card request before the listener is told; the list
                        // itself arrives later in the success callback.
                        retrieveItemAvailable()
                        event?.onSelectPaymentMethod(it, paymentProvider)
                    }
                }
            }
        }
        /**
         * Payment items
         */
        sp_payment_item?.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if(position == -1) {
                    onNothingSelected(parent)
                    return
                }
                paymentItems?.let {
                    it[position]?.also {
                        event?.onSelectPaymentItem(it)
                    }
                }

            }
        }

        // Fires after both spinner listeners are attached.
        event?.onViewCreate()
    }

    /*API GET Payment Item*/
    fun retrieveItemAvailable() {
        // Only a provider equal to PAYMENT_METHOD_CARD loads items. Any other value leaves the
        // layout hidden by the preceding hidePaymentItem.
        if(paymentProvider == null) {
            return
        }
        when(paymentProvider) {
            //Card
            PaymentMethod.PAYMENT_METHOD_CARD -> {
                PaymentItem.retrieveCards(activity, paymentProvider!!).success {
                    paymentItems = it
                    val adapter = PaymentItemAdapter(activity,
                                R.layout.sp_payment_method_item,
                                R.id.tx_title_item, paymentItems)
                    activity.runOnUiThread {
                        sp_payment_item?.adapter = adapter
                        // A single stored card is selected automatically at index 1, matching the
                        // offset in currentPaymentItem.
                        if(paymentItems!!.size == 1) sp_payment_item?.setSelection(1)
                    }
                }
                // Shown straight away, before the asynchronous card list has come back.
                if(lyt_payment_item != null) Common.showView(lyt_payment_item!!)
            }
        }
    }

    /**
     * Runs on every method selection and when nothing is selected, so the listener hears
     * onHidePaymentItem before any onSelectPaymentMethod.
     */
    fun hidePaymentItem() {
        paymentProvider = null
        lyt_payment_item?.visibility = View.GONE
        event?.onHidePaymentItem()
    }

    interface FrgPaymentMethodEvent {
        fun onViewCreate()
        fun onSelectPaymentMethod(rowItem: PaymentMethod, paymentProvider: Int?)
        fun onSelectPaymentItem(rowItem: PaymentItem)
        fun onHidePaymentItem()
    }
    companion object {
        /**
         * Sets the two fields the fragment depends on. Neither is written to a Bundle, so they
         * exist only on this instance.
         */
        fun createFragmentWithEvent(requestCode: Int, event: FrgPaymentMethodEvent): com.caltenix.solopin.android.frg.FrgPaymentMethod {
            return FrgPaymentMethod().apply {
                this.requestCodeAddCard = requestCode
                this.event = event
            }
        }
    }
}
