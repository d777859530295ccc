/*
 * Robolectric test of the add-funds history. It signs in, adds a card and buys a product plan
 * through PlSale, then lists the one transaction in ActABListReceipt. It opens that transaction in
 * ActDetailReceipt, voids it there, and checks three things: the list shows it voided, the balance
 * drops to $0.00 and a voided detail hides the void button. The screens are chained by hand: the
 * detail is built from the intent the list started for a result, and the void result is handed
 * back to the list with receiveResult.
 */
package com.caltenix.solopin.android.sales

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.sales.ActDetailReceipt
import com.caltenix.solopin.android.act.sales.ActivityListReceipt
import com.caltenix.solopin.android.act.sales.addbalance.ActABListReceipt
import com.caltenix.solopin.android.models.PlSale
import com.caltenix.solopin.android.models.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FundsHistoryTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun showsTheTransactionItsDetailsAndVoidsIt() {
        TestSupport.signIn(host = host)
        addCard(host)
        // The purchase uses the card ending 1111, which the list below shows as $10.00 paid by
        // Credit or debit card.
        await(PlSale(host, JSONObject("""{"productPlan":{"product_plan_id":2},
            "pay_provider_data":{"cardnumberlfd":"1111","cardtypeid":1}}""")).buy())
        // The user info is read again after the purchase, and the title bar below is expected to
        // show $10.00 without waiting.
        await(User.retrieveUserInfo(host))
        val act = Robolectric.buildActivity(ActABListReceipt::class.java).setup().get()
        val list = act.find<ListView>(R.id.lv_payment_history)
        waitFor("the transactions") { list.adapter?.count == 1 }
        val row = list.adapter!!.getView(0, null, list)
        // The receipt number text is a label, then ": ", then the id. The id is kept to compare
        // with the detail screen.
        val invoiceId = row.find<TextView>(R.id.tx_receipt_number).text.split(": ")[1]
        assertEquals(listOf("$10.00", "Completed", "Credit or debit card"),
                listOf(R.id.tx_amount, R.id.tx_status, R.id.tx_payment_method).map { row.find<TextView>(it).text.toString() })
        // The pattern checks two digits, two digits and a four-digit year followed by anything; it
        // does not fix the order of day and month.
        assertTrue(row.find<TextView>(R.id.tx_date).text.matches(Regex("\\d\\d/\\d\\d/\\d{4} .*")))
        val bar = act.find<TextView>(R.id.tx_ab_title)
        assertEquals("$10.00", bar.text.toString())

        list.performItemClick(row, 0, 0)
        // The row click starts the detail for a result, which is how the list learns of the void.
        val opened = shadowOf(act).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(ActDetailReceipt::class.java, opened.intent).setup().get()
        val values = detail.find<ViewGroup>(R.id.lyt_conf_elements).let { rows ->
            (0 until rows.childCount).map { rows.getChildAt(it).find<TextView>(R.id.tx_value).text.toString() } }
        // subList(1, 5) takes rows 1 to 4: invoice id, amount, status and method. Row 5 holds an
        // authorization value that begins with AUTH.
        assertEquals(listOf(invoiceId, "$10.00", "Completed", "Credit or debit card"), values.subList(1, 5))
        assertTrue(values[5].startsWith("AUTH"))

        detail.find<View>(R.id.btn_anulate).performClick()
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the void") { detail.isFinishing }
        // Voiding finishes the detail with RESULT_CODE_ANULATED, the code the list is given next.
        assertEquals(ActivityListReceipt.RESULT_CODE_ANULATED, shadowOf(detail).resultCode)

        // The detail's result does not reach the list by itself here, so it is delivered by hand
        // with the same intent.
        shadowOf(act).receiveResult(opened.intent, ActivityListReceipt.RESULT_CODE_ANULATED, null)
        waitFor("the list and balance reloaded") {
            // Both the refreshed status of row 0 and the title balance must change before the test
            // goes on.
            list.adapter?.getView(0, null, list)?.find<TextView>(R.id.tx_status)?.text == "Voided" && bar.text.toString() == "$0.00"
        }
        // The old row view still clicks position 0, which is now voided, and its detail hides the
        // void button.
        list.performItemClick(row, 0, 0)
        val voided = Robolectric.buildActivity(ActDetailReceipt::class.java, shadowOf(act).nextStartedActivityForResult.intent).setup().get()
        assertEquals(View.GONE, voided.find<View>(R.id.btn_anulate).visibility)
    }
}
