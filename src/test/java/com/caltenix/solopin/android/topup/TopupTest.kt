/*
 * Robolectric tests that walk the top-up flow screen by screen. The flow runs from choosing
 * country, carrier and number in ActTpSelectAccount, through the payment method, a plan and the
 * confirmation, to the receipt. Each screen is built by open from the intent the previous one
 * started, after checking that the intent targets the expected class. choose runs a picker and
 * hands its result back with receiveResult. next sets the method spinner in FrgPaymentMethod and
 * taps Next, and buy carries on from there to the receipt. The Contacts provider gives the
 * national test a one-person address book.
 */
package com.caltenix.solopin.android.topup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.sales.aditionalservice.*
import com.caltenix.solopin.android.frg.FrgPaymentMethod
import com.caltenix.solopin.android.models.PaymentItem
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TopupTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Flags and logos load through Picasso, whose provider Robolectric creates only on demand. */
    @Before
    fun startPicasso() { Robolectric.setupContentProvider(PicassoProvider::class.java) }

    /**
     * Fails at once if the previous screen started another activity or none, so a wrong hand-off
     * surfaces at the step where it happened.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent?): T {
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun <V : View> Activity.v(id: Int) = findViewById<V>(id)!!

    private fun text(act: Activity, id: Int) = act.v<TextView>(id).text.toString()

    /** Opens the picker [caller] started, taps row [row] of its list and hands its result back. */
    private fun choose(caller: Activity, cls: Class<out Activity>, listId: Int, row: Int, filter: String? = null) {
        // Takes the next queued started intent, which open then checks is the expected picker.
        val request = shadowOf(caller).nextStartedActivity
        val picker = open(cls, request)
        val list = picker.v<ListView>(listId)
        waitFor("the list") { list.adapter != null }
        // The filter is typed without submitting. The wait below then holds until exactly one row
        // remains.
        filter?.let { picker.v<SearchView>(R.id.sv_filter_contact).setQuery(it, false) }
        waitFor("the row") { filter == null || list.adapter?.count == 1 }
        list.performItemClick(null, row, 0)
        // Delivers the picker's result code and data to the caller as if the picker had finished.
        // This is what fills the caller's fields.
        shadowOf(caller).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** Chooses payment method [method] (1 card, 2 balance) and taps Next. */
    private fun next(act: Activity, method: Int) {
        // The cast fails if the fragment under tag_payment_method is not a FrgPaymentMethod.
        val frg = act.fragmentManager.findFragmentByTag("tag_payment_method") as FrgPaymentMethod
        waitFor("the methods") { frg.sp_payment_method?.adapter != null }
        frg.sp_payment_method!!.setSelection(method)
        // For a card, waits until the saved-card spinner has position 1 selected before tapping
        // Next.
        if (method == 1) waitFor("the card") { frg.sp_payment_item?.selectedItemPosition == 1 }
        act.v<View>(R.id.btn_next).performClick()
    }

    /** Pays with [method], buys the first plan; returns the confirmation's values and the receipt's message. */
    private fun buy(act: Activity, method: Int): Pair<List<String>, String> {
        next(act, method)
        val plans = open(ActTpSelectPlan::class.java, shadowOf(act).nextStartedActivity)
        val list = plans.v<ListView>(R.id.lv_product)
        waitFor("the plans") { list.adapter != null }
        // The first plan is always bought. That is the smallest amount of each carrier in the
        // backend catalog: Telcel $10, Verizon $15.
        list.performItemClick(null, 0, 0)
        val confirm = open(ActConfirmAdditionalService::class.java, shadowOf(plans).nextStartedActivity)
        val rows = confirm.v<ViewGroup>(R.id.lyt_conf_elements)
        // The confirmation fills its rows only once the invoice is there, so a first child marks
        // that.
        waitFor("the invoice") { rows.childCount > 0 }
        val values = (0 until rows.childCount).map { rows.getChildAt(it)!!.findViewById<TextView>(R.id.tx_value)!!.text.toString() }
        confirm.v<View>(R.id.btn_confirm).performClick()
        // Confirm starts the receipt later, once the purchase completes, hence the wait.
        waitFor("the receipt") { shadowOf(confirm).peekNextStartedActivity() != null }
        val receipt = open(ActASSaleReceipt::class.java, shadowOf(confirm).nextStartedActivity)
        return values to text(receipt, R.id.tx_msg_result)
    }

    @Test
    fun topUpAbroadByCard() {
        TestSupport.signIn(host = host)
        // Saves a card whose number starts with 4 and has cardtypeid 1, which the confirmation
        // later shows as XXXX-1111 (Visa). This gives the card method a saved card to select.
        await(PaymentItem(host, JSONObject(mapOf("cardfullnumber" to "4111111111111111", "cardtypeid" to 1,
                "cardexpirationmonth" to "12", "cardexpirationyear" to "2040", "cardcvvcode" to "123", "billingaddress" to "1 Main St",
                "billingcity" to "Miami", "billingcountrycode" to "US", "billingfirstname" to "Ana", "billinglastname" to "Diaz",
                "billingphone" to "3055550100", "billingstatecode" to "FL", "billingzip" to "33101"))).addPaymentItem(1))
        val act = Robolectric.buildActivity(ActTpSelectAccount::class.java).setup().get()
        // Filtering by "52" leaves one country, Mexico, in row 0.
        choose(act, ActTpListCountry::class.java, R.id.lv_country, 0, "52")
        assertEquals("Mexico" to "+52", text(act, R.id.btn_country) to text(act, R.id.tx_country_code))
        // Row 0 of Mexico's carriers is Telcel, the first one listed in the backend catalog.
        choose(act, ActTpListCarrier::class.java, R.id.lv_carrier, 0)
        assertEquals("Telcel", text(act, R.id.btn_carrier))
        act.v<TextView>(R.id.et_phone_number).text = "5512345678"

        val (values, msg) = buy(act, 1)

        // $11.00 is the $10 Telcel plan plus the $1 top-up fee.
        assertEquals(listOf("Credit or debit card", "XXXX-1111 (Visa)", "5512345678", "Mexico", "Telcel", "\$11.00"), values)
        // Only the text before " (receipt" is compared.
        assertEquals("\$10 of Telcel were sent to 5512345678", msg.substringBefore(" (receipt"))
    }

    /** The device's contacts: one person with one number. */
    class Contacts : ContentProvider() {
        /**
         * Data URIs get one number, in column data1. Every other URI gets one contact: id 7, Ann,
         * who has a phone number. Projection, selection and sort order are ignored.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                if (uri.pathSegments[0] == "data") MatrixCursor(arrayOf("data1")).apply { addRow(arrayOf("+1 (305) 555-0100")) }
                else MatrixCursor(arrayOf("_id", "display_name", "has_phone_number")).apply { addRow(arrayOf("7", "Ann", "1")) }
        override fun onCreate() = true
        /**
         * Writes change nothing: insert gives null, and delete and update report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun nationalRechargeFromBalanceToAContact() {
        TestSupport.backend.credit(TestSupport.signIn(host = host), 20)
        // READ_CONTACTS is granted so that the screen may query the provider, which is registered
        // below under the contacts authority.
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.buildContentProvider(Contacts::class.java).create(ContactsContract.AUTHORITY)
        // 4 matches the backend's local top-up product. The screen must then preset the United
        // States and +1 without a country pick.
        val act = Robolectric.buildActivity(ActTpSelectAccount::class.java, Intent().putExtra("extra_product", 4)).setup().get()
        assertEquals("United States" to "+1", text(act, R.id.btn_country) to text(act, R.id.tx_country_code))
        // Row 2 of the national carriers is Verizon, after AT&T and T-Mobile.
        choose(act, ActTpListCarrier::class.java, R.id.lv_carrier, 2)
        act.v<View>(R.id.btn_find_contact).performClick()
        val pick = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The pick returns contact 7. The field must then hold 3055550100, so +1 (305) 555-0100
        // loses its formatting and its leading 1.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")))
        assertEquals("3055550100", text(act, R.id.et_phone_number))

        val (values, msg) = buy(act, 2)

        // $16.00 is the $15 plan plus the $1 fee. With balance there is no card row, so there is
        // one value fewer than in the card test.
        assertEquals(listOf("Balance", "3055550100", "United States", "Verizon", "\$16.00"), values)
        assertEquals("\$15 of Verizon were sent to 3055550100", msg.substringBefore(" (receipt"))
    }

    @Test
    fun nextRefusesWhatIsMissingAndCancelAsksBeforeLeaving() {
        TestSupport.signIn(host = host)
        val act = Robolectric.buildActivity(ActTpSelectAccount::class.java).setup().get()
        // With balance chosen and no number, Next must put the required-number error on the field.
        next(act, 2)
        assertEquals(act.getString(R.string.msg_error_phone_number_required), act.v<TextView>(R.id.et_phone_number).error)
        act.v<TextView>(R.id.et_phone_number).text = "5512345678"
        act.v<View>(R.id.btn_next).performClick()
        // With a number but no country, Next must toast msg_select_country.
        assertEquals(act.getString(R.string.msg_select_country), ShadowToast.getTextOfLatestToast())
        // Filtering by "gt" leaves one country, Guatemala.
        choose(act, ActTpListCountry::class.java, R.id.lv_country, 0, "gt")
        // Cancels whatever the screen started after the country choice. With no carrier, Next must
        // toast msg_select_carrier while Guatemala stays chosen.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_CANCELED, null)
        act.v<View>(R.id.btn_next).performClick()
        assertEquals("Guatemala" to act.getString(R.string.msg_select_carrier), text(act, R.id.btn_country) to ShadowToast.getTextOfLatestToast())

        act.v<View>(R.id.btn_cancel).performClick()
        // Confirming the leave dialog must finish the screen and start the main menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the main menu") { act.isFinishing }
        assertEquals(ActMainOptions::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
