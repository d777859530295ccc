/*
 * Robolectric tests of the add-funds sale flow, run screen by screen. Each step builds one
 * activity from the intent the previous one started, because the tests launch every screen
 * themselves. The first test goes from amount selection through confirmation to the receipt and
 * the refreshed balance. The second builds the confirmation straight from an EXTRA_SALE JSON and
 * then checks the terms dialog, cancelling and the return to the main menu. elements() reads the
 * confirmation rows, and find, addCard and latestAlert are the package-level helpers declared
 * beside CardsTest.
 */
package com.caltenix.solopin.android.sales

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.sales.ActManageCard
import com.caltenix.solopin.android.act.sales.ActSaleConfirmation
import com.caltenix.solopin.android.act.sales.addbalance.ActABSaleReceipt
import com.caltenix.solopin.android.act.sales.addbalance.ActConfirmAddBalance
import com.caltenix.solopin.android.act.sales.addbalance.ActSelectAmount
import fr.ganfra.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddFundsTest {
    /**
     * This bare Activity is used only as the Context for signing in and for addCard.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun buysAnAmountWithTheCardAndShowsReceiptAndNewBalance() {
        TestSupport.signIn(host = host)
        // The single saved card is why the card spinner further down holds exactly one real row.
        addCard(host)
        val act = Robolectric.buildActivity(ActSelectAmount::class.java).setup().get()
        val method = act.find<MaterialSpinner>(R.id.sp_payment_method)
        // The test waits for three rows and picks position 1, which the confirmation later shows
        // as Credit or debit card.
        waitFor("the payment methods") { method.adapter?.count == 3 }
        method.setSelection(1)
        val card = act.find<MaterialSpinner>(R.id.sp_payment_item)
        // Count 2 is the hint row plus the one added card. The screen selects that card at
        // position 1 without the test doing so.
        waitFor("the only card chosen") { card.adapter?.count == 2 && card.selectedItemPosition == 1 }
        act.find<View>(R.id.btn_add_item).performClick()
        // The add button starts ActManageCard for a result, so the request code is checked as
        // well; the test does not follow that screen.
        val addCard = shadowOf(act).nextStartedActivityForResult
        assertEquals(ActManageCard::class.java.name to ActSelectAmount.REQUEST_CODE_ADD_CARD,
                addCard.intent.component!!.className to addCard.requestCode)

        val amounts = act.find<RecyclerView>(R.id.rv_amounts)
        waitFor("the amounts") { amounts.childCount == 4 }
        // Row 1 holds $10.00, which is the amount bought below.
        assertEquals("$10.00", (amounts.getChildAt(1) as TextView).text.toString())
        amounts.getChildAt(1).performClick()
        // The chosen amount leaves this screen only as a started intent, which is fed to a new
        // ActConfirmAddBalance.
        val confirmIntent = shadowOf(act).nextStartedActivity
        val confirm = Robolectric.buildActivity(ActConfirmAddBalance::class.java, confirmIntent).setup().get()
        assertEquals("$10.00", confirm.find<TextView>(R.id.tx_amount_recharge).text.toString())
        // The rows are the payment method, the card as masked last four digits with its type, and
        // the amount.
        assertEquals(listOf("Credit or debit card", "XXXX-1111 (Visa)", "$10.00"), elements(confirm))

        confirm.find<View>(R.id.btn_confirm).performClick()
        // The confirmation finishes once the purchase answers, and the intent it started next
        // opens the receipt.
        waitFor("the purchase") { confirm.isFinishing }
        val receiptIntent = shadowOf(confirm).nextStartedActivity
        val receipt = Robolectric.buildActivity(ActABSaleReceipt::class.java, receiptIntent).setup().get()
        // The balance starts at 0, so buying $10 leaves $10. startsWith allows any text after it.
        assertTrue(receipt.find<TextView>(R.id.tx_msg_result).text.startsWith("$10 were added to your balance, which is now $10"))
        val bar = receipt.find<TextView>(R.id.tx_ab_title)
        // The title bar shows the balance with cents and fills in after the receipt opens, so the
        // test waits for it.
        waitFor("the new balance") { bar.text.toString() == "$10.00" }
    }

    @Test
    fun opensWithoutAPaymentMethodShowsTermsAndCancelsBackToTheMainMenu() {
        TestSupport.signIn(host = host)
        // With no paymentMethod in the sale JSON there are only two rows, and the method shows as
        // short_not_available.
        val withoutMethod = Robolectric.buildActivity(ActConfirmAddBalance::class.java, Intent()
                .putExtra(ActSaleConfirmation.EXTRA_SALE, """{"productPlan":{"product_plan_id":1,"amount":5}}""")).setup().get()
        assertEquals(listOf(host.getString(R.string.short_not_available), "$5.00"), elements(withoutMethod))

        // This sale names a payment source with its own name, so the method row shows that name
        // instead of short_not_available.
        val sale = """{"paymentMethod":{"payment_source_id":2,"name":"Balance"},"productPlan":{"product_plan_id":1,"amount":5}}"""
        val act = Robolectric.buildActivity(ActConfirmAddBalance::class.java,
                Intent().putExtra(ActSaleConfirmation.EXTRA_SALE, sale)).setup().get()
        assertEquals(listOf("Balance", "$5.00"), elements(act))

        act.find<View>(R.id.tx_terms_conditions).performClick()
        // The terms come up as a DialogFragment under this tag. Waiting for it allows for a
        // fragment commit that is not immediate.
        waitFor("the terms") { act.fragmentManager.findFragmentByTag(ActConfirmAddBalance.TAG_DIALOG_TERMS_AND_CONDITIONS) != null }
        val terms = act.fragmentManager.findFragmentByTag(ActConfirmAddBalance.TAG_DIALOG_TERMS_AND_CONDITIONS) as DialogFragment
        assertTrue(terms.dialog.isShowing)
        terms.dialog.findViewById<View>(R.id.dg_terms_and_conditions_close)!!.performClick()
        // The close button inside the dialog removes the fragment, so the tag lookup goes back to
        // null.
        waitFor("the terms closed") { act.fragmentManager.findFragmentByTag(ActConfirmAddBalance.TAG_DIALOG_TERMS_AND_CONDITIONS) == null }

        act.find<View>(R.id.btn_cancel).performClick()
        // Cancelling asks first, and the positive button confirms leaving.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("leaving") { act.isFinishing }
        // Leaving lands on the main menu rather than going back to the amounts.
        assertEquals(ActMainOptions::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    /** The values of the confirmation's rows, once the calculation has filled them. */
    private fun elements(act: Activity): List<String> {
        val rows = act.find<ViewGroup>(R.id.lyt_conf_elements)
        waitFor("the calculation") { rows.childCount > 0 }
        // Each row has its own tx_value, so View.find searches only inside that row.
        return (0 until rows.childCount).map { rows.getChildAt(it).find<TextView>(R.id.tx_value).text.toString() }
    }
}
