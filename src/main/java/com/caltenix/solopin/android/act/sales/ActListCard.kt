/*
 * Shows the user's saved cards in a list with a swipe menu, and lets the user delete a card or add
 * a new one. Each time the screen resumes, loadListData fetches the cards for the card payment
 * provider, stores them in paymentItems and binds a CardsAdapter, or shows an empty or error state
 * instead. Swiping an item in direction 1 looks up that card by position in paymentItems, asks for
 * confirmation, then deletes it and reloads the list on success. View updates from the
 * asynchronous callbacks are posted to the UI thread.
 */
package com.caltenix.solopin.android.act.sales

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.adp.CardsAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.models.PaymentMethod
import com.caltenix.solopin.android.utils.Utils
import kotlinx.android.synthetic.main.activity_list_card.*

class ActListCard : ActivityListSelect()
{
    val paymentProvider: Int = PaymentMethod.PAYMENT_METHOD_CARD
    // Holds the result of the last load. Positions from the swipe menu index into it, so it has to
    // match the list the adapter is showing.
    var paymentItems: List<PaymentItem>? = null

    private fun confirmDeleteCard(card: PaymentItem?)
    {
        if (card == null)
        {
            Common.showToast(this, getString(R.string.payment_item_not_found))
            return
        }

        var cardNumber = ""
        try
        {
            // If the card number is absent or masking fails, the exception is swallowed and the
            // confirmation is shown without a number.
            cardNumber = Utils.maskCard(card.dataValues?.getString("card_number") ?: throw NullPointerException())
        }
        catch (ex: Exception) {}

        val alertEvent: Common.AlertEvent = object : Common.AlertEvent
        {
            override fun onClickPositive()
            {
                // Only the positive button deletes. The negative button just closes the alert.
                deleteCard(card)
            }

            override fun onClickNegative() {}
        }

        val confirmMsg = getString(R.string.confirm_delete_card, cardNumber)
        Common.showConfirmationAlert(this, alertEvent, confirmMsg, getString(R.string.delete_card), getString(R.string.cancel))
    }

    private fun deleteCard(card: PaymentItem?)
    {
        if (card == null)
        {
            Common.showToast(this, getString(R.string.payment_item_not_found))
            return
        }

        // Deletion is asynchronous. On success the whole list is fetched again rather than
        // removing the row locally, which keeps paymentItems and the adapter in step.
        card.deletePaymentItem(paymentProvider)
                .success({
                    runOnUiThread(Runnable
                    {
                        loadListData()
                    })
                })
                .fail({
                    runOnUiThread({
                        Common.showToast(this, getString(R.string.msg_internal_error))
                    })
                })
    }

    internal fun loadListData()
    {
        // The loading state stays until a callback replaces it with the list, the no-cards message
        // or the error state.
        showLoading(list_cards)
        try
        {
            PaymentItem.retrieveCards(this, paymentProvider)
                    .success { items ->
                        this.paymentItems = items

                        val adapter = CardsAdapter(this, items)
                        // An empty result shows the no-cards message, and the adapter built above
                        // is never attached. paymentItems is still set to the empty list.
                        if (paymentItems?.size == 0)
                        {
                            runOnUiThread {
                                showListError(getString(R.string.msg_no_cards_available),  false)
                            }

                            return@success
                        }

                        runOnUiThread {
                            list_cards?.adapter = adapter
                            showList(list_cards)
                        }
                    }
                    .fail {
                        runOnUiThread {
                            showListError()
                            Common.showToast(this, getString(R.string.error_retrieving_cards))
                        }
                    }
        }
        catch (ex: Exception)
        {
            // Only exceptions raised while making the call land here. They are logged and shown as
            // the list error state.
            Log.e(LOG_TAG, "Error retrieving the payment items (card)", ex)
            showListError()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The layout and showBarTitle are set before super.onCreate, so they are already in place
        // when the base class's onCreate runs.
        setContentView(R.layout.activity_list_card)
        showBarTitle = true
        super.onCreate(savedInstanceState)

        // Builds a single red, 200-wide "remove card" button for the swipe menu of each row.
        val menu = com.yydcdut.sdlv.Menu(true, 0)
        val item = com.yydcdut.sdlv.MenuItem.Builder()
                .setWidth(200)
                .setBackground(ColorDrawable(Color.RED))
                .setTextColor(Color.WHITE)
                .setText(getString(R.string.remove_card))
                .build()

        menu.addItem(item)

        list_cards?.setMenu(menu)


        // Coming back from ActManageCard triggers onResume, which reloads the list so a newly
        // added card appears.
        fab_add_card?.setOnClickListener({
            val intent = Intent(this, ActManageCard::class.java)
            startActivity(intent)
        })

        showLogoActionBar()
        showBtnBack()
        showActionBarSubtitle(R.string.debit_credit_cards)

        list_cards?.setItemsCanFocus(false)
        list_cards?.setOnMenuItemClickListener({ view, itemPosition, buttonPosition, direction ->
            var result = 0

            // Only direction 1 is handled: it returns 1 and opens the delete confirmation. Any
            // other direction returns 0. If no load has succeeded yet, paymentItems is null, so
            // confirmDeleteCard receives null and shows the not-found toast.
            when(direction)
            {
                1 ->
                {
                    result = 1
                    confirmDeleteCard(paymentItems?.get(itemPosition))
                }
            }

            result
        })
    }

    override fun onResume() {
        super.onResume()

        loadListData()
    }

    // The retry action from the base class's error state simply repeats the load.
    override fun retryButton()
    {
        loadListData()
    }

    companion object
    {
        val LOG_TAG = ActListCard::class.java.canonicalName
    }
}
