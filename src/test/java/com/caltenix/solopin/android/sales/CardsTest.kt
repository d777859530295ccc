/*
 * Robolectric tests of the card screens, together with helpers that other tests in this package
 * use. addCard saves a fixed card through PaymentItem, the find extensions fail at once on a
 * missing view, and latestAlert returns the newest recorded AlertDialog. One test lists and
 * deletes a saved card in ActListCard. Another fills ActManageCard from the profile and a billing
 * country and state, checks a refused card type, then adds an accepted card. The third checks
 * empty-field errors, the CVV hint, filling from a card.io scan result and the confirmation on
 * back.
 */
package com.caltenix.solopin.android.sales

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.sales.ActListCard
import com.caltenix.solopin.android.act.sales.ActManageCard
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.models.User
import fr.ganfra.materialspinner.MaterialSpinner
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Adds a Visa ending in 1111 to the signed-in account through the app's own model. */
internal fun addCard(host: Activity) = await(PaymentItem(host, JSONObject("""{"cardfullnumber":"4111111111111111",
    "cardtypeid":1,"cardexpirationmonth":"12","cardexpirationyear":"40","cardcvvcode":"123","billingaddress":"1 Main St",
    "billingcity":"Miami","billingcountrycode":"US","billingfirstname":"Ann","billinglastname":"Lee",
    "billingphone":"1786","billingstatecode":"FL","billingzip":"33101"}""")).addPaymentItem(1))

/**
 * A missing id throws immediately through the non-null assertion, which applies to both the
 * Activity and View versions.
 */
internal fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
/**
 * This searches only under this view, which the tests use for list rows and confirmation rows.
 */
internal fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

/**
 * Each call returns whichever dialog was shown last, so reading it right after a click gets the
 * dialog that click opened.
 */
internal fun latestAlert(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun listsCardsAndRemovesOneAfterConfirmation() {
        TestSupport.signIn(host = host)
        addCard(host)
        val act = Robolectric.buildActivity(ActListCard::class.java).setup().get()
        val list = act.find<ListView>(R.id.list_cards)
        waitFor("the cards") { list.adapter?.count == 1 }
        // The row is built straight from the adapter, so its texts can be read without laying out
        // the list.
        val row = list.adapter!!.getView(0, null, list)
        // The list shows the card number masked down to its last four digits.
        assertEquals("XXXX-1111", row.find<TextView>(R.id.tx_item_name).text.toString())
        assertTrue(row.find<ImageView>(R.id.iv_card_type).drawable != null)

        // The long-click listener is called directly. Picking item 0 of the resulting list opens
        // the delete confirmation, whose message names the card.
        list.onItemLongClickListener!!.onItemLongClick(list, row, 0, 0)
        shadowOf(latestAlert()).clickOnItem(0)
        assertEquals(act.getString(R.string.confirm_delete_card, "XXXX-1111"), shadowOf(latestAlert()).message)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val msg = act.find<TextView>(R.id.tx_list_msg)
        // Deleting the only card empties the list and shows the no-cards message instead.
        waitFor("no cards") { msg.visibility == View.VISIBLE }
        assertEquals(act.getString(R.string.msg_no_cards_available), msg.text.toString())

        // The floating add button opens ActManageCard.
        act.find<View>(R.id.fab_add_card).performClick()
        assertEquals(ActManageCard::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun addsACardWithProfileNamesAndBillingPlace() {
        TestSupport.signIn(host = host)
        // The profile names are saved and then read back, so ActManageCard can prefill the billing
        // first and last names from them.
        await(User(host, JSONObject("""{"firstname":"Ann","lastname":"Lee","email":"a@b.co","timezone_id":1}""")).editAccount(host))
        await(User.retrieveUserInfo(host))
        val act = Robolectric.buildActivity(ActManageCard::class.java).setup().get()
        assertEquals("Ann", text(act, R.id.et_billing_firstname))
        assertEquals("Lee", text(act, R.id.et_billing_lastname))
        val country = act.find<MaterialSpinner>(R.id.sp_billing_country)
        val state = act.find<MaterialSpinner>(R.id.sp_billing_state)
        // The four rows include the hint, and the state list fills only after a country is chosen.
        waitFor("the countries") { country.adapter?.count == 4 }
        country.setSelection(1)
        waitFor("the states of the US") { state.adapter?.count == 5 }
        // another country refills the list of states already shown
        country.setSelection(2)
        waitFor("the states of Mexico") { state.adapter?.count == 4 }
        // Going back to the first country must bring its five state rows back, so a stale list
        // from the second country would fail here.
        country.setSelection(1)
        waitFor("the states of the US") { state.adapter?.count == 5 }
        // Choosing a state completes the billing place required for the add.
        state.setSelection(2)

        // All other fields are filled before the number, so the card type is the only thing left
        // that can block the add.
        mapOf(R.id.et_exp_card_month to "03", R.id.et_exp_card_year to "39", R.id.et_cvv_code to "123",
                R.id.et_billing_city to "Miami", R.id.et_billing_address to "1 Main St", R.id.et_billing_zipcode to "33101")
                .forEach { (id, v) -> act.find<EditText>(id).setText(v) }
        val number = act.find<EditText>(R.id.et_card_number)
        // typeNumber moves focus off the number after typing it. The refusal then shows up as the
        // field's error.
        typeNumber(act, "9999000011112222")
        waitFor("the refusal") { number.error != null }
        assertEquals("The card number is not of a card type we take", number.error.toString())
        // the number went as a parameter, so the request's log line does not carry it
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("9999000011112222") })
        // Pressing Add while the number is refused only toasts invalid_card_type and leaves the
        // button enabled.
        click(act, R.id.btn_add_card)
        assertEquals(act.getString(R.string.invalid_card_type), ShadowToast.getTextOfLatestToast())
        assertTrue(act.find<View>(R.id.btn_add_card).isEnabled)

        // The second number passes the type check, and it is stored as last four 0004 with card
        // type id 2.
        typeNumber(act, "5500000000000004")
        val add = act.find<View>(R.id.btn_add_card)
        // Add is pressed again until the type check has answered; loading() disables the button meanwhile.
        waitFor("the card added") { act.isFinishing.also { if (!it && add.isEnabled) add.performClick() } }
        assertEquals(act.getString(R.string.msg_card_added_successfully), ShadowToast.getTextOfLatestToast())
        // No other card was added in this test, so the account holds only this one.
        val cards = await(PaymentItem.retrieveCards(host, 1))
        assertEquals(listOf("0004" to 2), cards.map { it.getProperty("card_number") to it.getProperty("id_card_type") })
    }

    // card.io's classes come without stack map frames; Robolectric computes them when it instruments them.
    @Config(instrumentedPackages = ["io.card.payment"])
    @Test
    fun refusesEmptyFieldsExplainsTheCvvFillsFromScanAndAsksOnBack() {
        TestSupport.signIn(host = host)
        val act = Robolectric.buildActivity(ActManageCard::class.java).setup().get()
        // Pressing Add with every field empty sets errors on the fields and toasts the missing
        // country.
        click(act, R.id.btn_add_card)
        assertTrue(act.find<EditText>(R.id.et_card_number).error != null)
        assertTrue(act.find<EditText>(R.id.et_billing_city).error != null)
        assertTrue(ShadowToast.showedToast(act.getString(R.string.msg_select_country)))
        // The CVV button explains the code in a toast.
        click(act, R.id.btn_cvv_code)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("three digits on the back"))

        click(act, R.id.btn_scan)
        // The scan button starts card.io for a result, and receiveResult then hands back a scan by
        // hand.
        val scan = shadowOf(act).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, scan.intent.component!!.className)
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, Intent()
                .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, CreditCard("4111111111111111", 3, 2031, "123", null, "Ann Marie Lee")))
        assertEquals("4111111111111111", text(act, R.id.et_card_number))
        // The month is padded to two digits and the year cut to its last two, giving 03 and 31.
        assertEquals("03", text(act, R.id.et_exp_card_month))
        assertEquals("31", text(act, R.id.et_exp_card_year))
        assertEquals("Ann", text(act, R.id.et_billing_firstname))
        // The name is split at its first space: the first word becomes the first name and the
        // remaining two words the last name.
        assertEquals("Marie Lee", text(act, R.id.et_billing_lastname))

        // Back with entered data asks before leaving, and the activity keeps running until the
        // positive button is pressed.
        act.onBackPressed()
        assertFalse(act.isFinishing)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("leaving") { act.isFinishing }
    }

    private fun text(act: Activity, id: Int) = act.find<EditText>(id).text.toString()
    private fun typeNumber(act: Activity, digits: String) {
        // Focus goes into the number field before typing, and the next line moves it to the city,
        // so the number field loses focus with the new digits in it.
        act.find<EditText>(R.id.et_card_number).apply { requestFocus(); setText(digits) }
        act.find<EditText>(R.id.et_billing_city).requestFocus()
    }
    private fun click(act: Activity, id: Int) = act.find<View>(id).performClick()
}
