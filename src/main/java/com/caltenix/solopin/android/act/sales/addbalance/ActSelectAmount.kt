/*
 * Lets the user pick a payment method and then an amount for adding balance, collecting the
 * choices into one JSON object that is passed to a confirmation screen. A payment-method fragment
 * is embedded in the layout and reports choices back through callbacks. Choosing a method loads
 * the amounts offered by its payment provider into a two-column grid. Tapping an amount records it
 * and runs the form validator, whose success opens ActConfirmAddBalance with the serialized sale.
 * Returning from the add-card flow or resuming the screen refreshes the fragment's available
 * items.
 */
package com.caltenix.solopin.android.act.sales.addbalance

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.annotation.Select
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.adp.RvCustomAdapter
import com.caltenix.solopin.android.adp.RvProductAmountAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.frg.FrgPaymentMethod
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.models.PaymentMethod
import com.caltenix.solopin.android.models.Product
import com.caltenix.solopin.android.models.ProductAmount
import fr.ganfra.materialspinner.MaterialSpinner
import org.json.JSONObject

class ActSelectAmount : ActivityCustomAppCompat() {

    /**
     * Created in onCreate; it supplies the spinners the validator checks and the current payment
     * provider.
     */
    private var frgPaymentMethod: FrgPaymentMethod? = null
    var rv_amounts: RecyclerView? = null

    @Select(messageResId = R.string.select_card_to_use)
    private var sp_payment_item: MaterialSpinner? = null

    @Select(messageResId = R.string.select_payment_method)
    private var sp_payment_method: MaterialSpinner? = null

    /**
     * Gathers the keys paymentItem, paymentMethod and productPlan as the user chooses; its string
     * form is what submit sends on.
     */
    var sale: JSONObject? = null

    private fun hidePaymentItem() {
        hideRvAmounts()
    }

    private fun hideRvAmounts() {
        rv_amounts?.visibility = View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Matches any result code, so items and amounts for the fragment's current provider are
        // reloaded even if the user backed out of adding a card.
        if (requestCode == REQUEST_CODE_ADD_CARD) {
            frgPaymentMethod?.retrieveItemAvailable()
            retrieveAmounts(frgPaymentMethod?.paymentProvider)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        setContentView(R.layout.activity_select_amount)
        super.onCreate(savedInstanceState)
        // Starts empty on each creation, so no earlier choices are carried over.
        sale = JSONObject()

        /**
         * ************************************************************************************************************************************************
         * CREATE PAYMENT METHOD FRAGMENT
         * ************************************************************************************************************************************************
         */
        frgPaymentMethod = FrgPaymentMethod.createFragmentWithEvent(REQUEST_CODE_ADD_CARD, object: FrgPaymentMethod.FrgPaymentMethodEvent{
            override fun onHidePaymentItem() {
                hidePaymentItem()
                hideRvAmounts()
            }

            override fun onSelectPaymentItem(rowItem: PaymentItem) {
                sale?.put("paymentItem", rowItem.dataValues)
            }

            override fun onSelectPaymentMethod(rowItem: PaymentMethod, paymentProvider: Int?) {
                // A method without a provider records nothing and loads no amounts.
                paymentProvider ?: return
                retrieveAmounts(paymentProvider = paymentProvider)
                sale?.put("paymentMethod", rowItem.dataValues)
            }

            override fun onViewCreate() {
                // Copies the fragment's spinners once its view exists, so the @Select rules above
                // check those widgets.
                sp_payment_method = frgPaymentMethod?.sp_payment_method
                sp_payment_item = frgPaymentMethod?.sp_payment_item
            }

        })
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.lyt_payment_method, frgPaymentMethod, "tag_frg_payment_method")
        fragmentTransaction.commit()
        // Runs the committed transaction right away instead of later, so the fragment is attached
        // before the rest of onCreate continues.
        fragmentManager.executePendingTransactions()
        if (frgPaymentMethod == null) {
            Common.showToast(this, getString(R.string.error_payment_method))
            finish()
            return
        }

        rv_amounts = findViewById(R.id.rv_amounts)
        showLogoActionBar()
        showBtnBack()
        showActionBarSubtitle(R.string.add_funds)

        // Hide unnecessary items.
        frgPaymentMethod?.hidePaymentItem()
        userNeedUpdate(true)
    }

    /**
     * Retrieve product amounts.
     */
    private fun retrieveAmounts(paymentProvider: Int?) {
        // With no provider the list is left as it is.
        val paymentProvider = paymentProvider ?: return
        // Only amounts of the balance product for this provider are requested.
        ProductAmount.retrieveProductAmount(this, Product.PRODUCT.SOLOPIN_BALANCE.id, paymentProvider)
                .success {
                    val rvAdapter = RvProductAmountAdapter(this, it, object : RvCustomAdapter.RvItemEvent{
                        override fun onPress(item: JSONObject) {
                            // Replaces any earlier pick, so only the last tapped amount is kept;
                            // validation then leads to onSuccess or to the empty error handlers
                            // below.
                            sale?.put("productPlan", item)
                            validator?.validate()
                        }
                    })
                    // Views are touched only on the UI thread.
                    runOnUiThread {
                        rv_amounts?.layoutManager = GridLayoutManager(this, 2)
                        rv_amounts?.setHasFixedSize(true)
                        rv_amounts?.adapter=rvAdapter
                    }
                }
                .always {
                    // Runs after success or failure, so the list is shown even when loading fails,
                    // keeping any previous adapter.
                    runOnUiThread {
                        Common.showView(rv_amounts as View)
                    }
                }
    }

    /**
     * Validation failures get no extra handling here.
     */
    override fun onErrorAfterValidation(errors: List<ValidationError>) {  }

    override fun onErrorBeforeValidation(errors: List<ValidationError>) {  }

    override fun onResume() {
        super.onResume()
        // Reloads available items each time the screen returns to the foreground.
        frgPaymentMethod?.retrieveItemAvailable()
    }

    override fun onSuccess() {
        submit()
    }

    private fun submit() {
        val intent = Intent(this, ActConfirmAddBalance::class.java)
        // The sale travels as a JSON string under "extra_sale".
        intent.putExtra("extra_sale", sale.toString())
        startActivity(intent)
    }

    companion object {
        val LOG_TAG: String = ActSelectAmount::class.java.canonicalName!!
        /**
         * Given to the fragment when it is created and matched in onActivityResult.
         */
        val REQUEST_CODE_ADD_CARD = 1
    }
}
