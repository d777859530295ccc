/*
 * Robolectric tests of the history screen ActASListReceipt and the detail screen that a tapped row
 * opens. The first test credits a signed-in account, buys a plan through AdSale, and checks the
 * list row and the detail values for that purchase. It then swaps in a one-row answer whose status
 * has no name and whose row has no date. The second test opens the history without signing in
 * first and expects the load-error message and retry button.
 */
package com.caltenix.solopin.android.topup

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.sales.ActDetailReceipt
import com.caltenix.solopin.android.act.sales.aditionalservice.ActASListReceipt
import com.caltenix.solopin.android.models.AdSale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TopupHistoryTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun <V : View> Activity.v(id: Int) = findViewById<V>(id)!!

    @Test
    fun historyShowsCountryAndCarrierAndATapOpensTheDetails() {
        // credit gives the number that signIn returns 20 units of balance to pay for the purchase
        // below.
        TestSupport.backend.credit(TestSupport.signIn(host = host), 20)
        // Under the backend's ids, plan 20105 is carrier 201, Tigo Guatemala, with amount 5. It is
        // bought with empty pay_provider_data.
        await(AdSale(host, JSONObject().put("productPlan", JSONObject().put("product_plan_id", 20105))
                .put("account", "12345678").put("pay_provider_data", JSONObject())).buy())
        val act = Robolectric.buildActivity(ActASListReceipt::class.java).setup().get()
        val list = act.v<ListView>(R.id.lv_payment_history)
        // A non-null adapter is taken as the sign that the load has finished.
        waitFor("the transactions") { list.adapter != null }
        // The extra-info text of row 0 must join country and carrier with " | ".
        assertEquals("Guatemala | Tigo Guatemala", list.adapter.getView(0, null, list)!!.findViewById<TextView>(R.id.tx_aditional_info)!!.text.toString())

        // performItemClick with a null view still reaches the list's item-click listener, which
        // must start the detail screen.
        list.performItemClick(null, 0, 0)

        val detail = Robolectric.buildActivity(ActDetailReceipt::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val rows = detail.v<ViewGroup>(R.id.lyt_conf_elements)
        val values = (0 until rows.childCount).map { rows.getChildAt(it)!!.findViewById<TextView>(R.id.tx_value)!!.text.toString() }
        // Rows 2 to 4 are total, status and method. $6.00 is the $5 plan plus the backend's $1
        // top-up fee.
        assertEquals(listOf("\$6.00", "Completed", "Balance"), values.subList(2, 5))
        assertEquals(View.GONE, detail.v<View>(R.id.btn_anulate).visibility)

        // a row whose status has no name and which has no date still shows
        TestSupport.answering("service/transaction", 200, """{"msg":"1 transactions","res":[{"invoice_id":7,"total":6,"invoice":{"invoice_status_id":3,"invoice_status":{}}}]}""") {
            // Opened inside answering, so this screen's load gets the faked one-row answer.
            val bare = Robolectric.buildActivity(ActASListReceipt::class.java).setup().get().v<ListView>(R.id.lv_payment_history)
            waitFor("the transaction") { bare.adapter != null }
            val row = bare.adapter.getView(0, null, bare)!!
            assertEquals("\$6.00", row.findViewById<TextView>(R.id.tx_amount)!!.text.toString())
            // A total of 6 must still show as $6.00, and a missing date as empty text.
            assertEquals("", row.findViewById<TextView>(R.id.tx_date)!!.text.toString())
        }
    }

    @Test
    fun aFailedLoadShowsItsMessageAndRetry() {
        val act = Robolectric.buildActivity(ActASListReceipt::class.java).setup().get()
        // Without a sign-in the load must fail, showing msg_error_retrieving_transactions and the
        // retry button.
        waitFor("the error") { act.v<View>(R.id.btn_list_retry).visibility == View.VISIBLE }
        assertEquals(act.getString(R.string.msg_error_retrieving_transactions), act.v<TextView>(R.id.tx_list_msg).text.toString())
    }
}
