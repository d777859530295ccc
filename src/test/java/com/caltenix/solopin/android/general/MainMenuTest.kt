/*
 * Walks the main menu, its drawer and the more-options screen for a signed-in account, checking
 * which screen each row or menu item starts. openEach clicks every row of a RecyclerView and
 * collects the simple class names of the started screens. It idles the looper before each click so
 * the rows are bound. The first test credits the balance and refreshes the stored profile before
 * opening the menu. It then answers the profile prompt that an account without a name gets.
 */
package com.caltenix.solopin.android.general

import android.app.Activity
import android.content.DialogInterface
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.act.call.ActDetailCall
import com.caltenix.solopin.android.act.call.ActOnlineCall
import com.caltenix.solopin.android.act.call.ActRecentCall
import com.caltenix.solopin.android.act.general.ActAboutApplication
import com.caltenix.solopin.android.act.general.ActListOptions
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.sales.ActListCard
import com.caltenix.solopin.android.act.sales.addbalance.ActABListReceipt
import com.caltenix.solopin.android.act.sales.addbalance.ActSelectAmount
import com.caltenix.solopin.android.act.sales.aditionalservice.ActBpListCountry
import com.caltenix.solopin.android.act.sales.aditionalservice.ActReceiptDetails
import com.caltenix.solopin.android.act.user.ActEditUserProfile
import com.caltenix.solopin.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    /**
     * These lookups fail the test at once when a view id is missing.
     */
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Lets one second of looper time pass, running posted work such as row binding.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Clicks every row of [list] and names the screen each one starts. */
    private fun openEach(act: Activity, list: RecyclerView): List<String> = (0 until list.adapter!!.itemCount).map {
        // Idling before each click lets the previous click's posts run and makes sure this row's
        // view holder exists.
        idle()
        list.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
        // shortClassName may keep a package part or a leading dot, so only the text after the last
        // dot is kept.
        shadowOf(act).nextStartedActivity.component!!.shortClassName.substringAfterLast('.')
    }

    @Test
    fun mainMenuShowsBalanceOptionsDrawerAndTheUpdatePrompt() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Signs in with a plain host activity, whose context is used again below to refresh the
        // profile.
        val phone = TestSupport.signIn(host = host)
        TestSupport.backend.credit(phone, 7)
        // Refreshing after the credit makes the menu read $7.00 on start.
        await(User.retrieveUserInfo(host))
        val act = Robolectric.buildActivity(ActMainOptions::class.java).setup().get()

        assertEquals("$7.00", act.find<TextView>(R.id.tx_ab_title).text)
        // The prompt appears after start, so the test polls for it.
        TestSupport.waitFor("the update prompt") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(act.getString(R.string.msg_update_profile), shadowOf(prompt).message)
        assertEquals(act.getString(R.string.update_profile), shadowOf(prompt).title)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val edit = shadowOf(act).nextStartedActivity
        assertEquals(ActEditUserProfile::class.java.name, edit.component!!.className)
        assertTrue(edit.getBooleanExtra("extra_update_profile", false))

        // The four rows are the keypad, two rows on the same top-up screen and the bill-payment
        // country list.
        assertEquals(listOf("ActKeypad", "ActTpSelectAccount", "ActTpSelectAccount", "ActBpListCountry"),
                openEach(act, act.find(R.id.rv_main_options)))
        // the third, national recharge, passed the national product
        act.find<RecyclerView>(R.id.rv_main_options).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // openEach already took this row's intent, so the row is clicked again to read the product
        // extra, which must be 4.
        assertEquals(4, shadowOf(act).nextStartedActivity.getIntExtra("extra_product", 0))
        act.find<TextView>(R.id.btn_settings).performClick()
        assertEquals(ActListOptions::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        val nav = act.find<NavigationView>(R.id.nav_view)
        val header = nav.getHeaderView(0)
        assertEquals(act.getString(R.string.no_name), header.find<TextView>(R.id.tx_lbl_user_name).text)
        // The drawer header shows the account number formatted in US style.
        assertEquals(PhoneNumberUtils.formatNumber(phone, "US"), header.find<TextView>(R.id.tx_lbl_phone_account).text)
        // Each menu item is triggered in order, and the full name of the screen it starts is
        // recorded.
        val opened = (0 until nav.menu.size()).map {
            nav.menu.performIdentifierAction(nav.menu.getItem(it).itemId, 0)
            shadowOf(act).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(ActEditUserProfile::class.java, ActSelectAmount::class.java, ActABListReceipt::class.java,
                ActRecentCall::class.java, ActListCard::class.java, ActListOptions::class.java).map { it.name }, opened)
    }

    @Test
    fun backClosesAnOpenDrawerFirst() {
        TestSupport.signIn()
        val act = Robolectric.buildActivity(ActMainOptions::class.java).setup().get()
        val drawer = act.find<DrawerLayout>(R.id.drawer_layout)
        // nothing draws under Robolectric, so the drawer's slide is stepped by hand
        val settle = { idle(); repeat(40) { drawer.computeScroll(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) } }
        drawer.openDrawer(GravityCompat.START)
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The first Back only closes the drawer and keeps the activity running; the second
        // finishes it.
        act.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(act.isFinishing)
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun moreOptionsOpenTheirScreensAndAboutShowsTheVersion() {
        TestSupport.signIn()
        val act = Robolectric.buildActivity(ActListOptions::class.java).setup().get()
        // The six option groups in screen order, each compared with the screens its rows open.
        val sections = listOf(R.id.rv_options_call, R.id.rv_options_as, R.id.rv_options_payment,
                R.id.rv_options_funds, R.id.rv_options_user, R.id.rv_options_general)
        assertEquals(listOf(listOf("ActRecentCall", "ActListContact", "ActListRate"),
                listOf("ActTpSelectAccount", "ActTpSelectAccount", "ActASListReceipt"), listOf("ActListCard"),
                listOf("ActSelectAmount", "ActABListReceipt"), listOf("ActEditUserProfile"), listOf("ActAboutApplication")),
                sections.map { openEach(act, act.find(it)) })

        val about = Robolectric.buildActivity(ActAboutApplication::class.java).setup().get()
        assertEquals("SoloPin", about.find<TextView>(R.id.tx_app_name).text)
        // Version name and code exactly as the about screen formats them.
        assertEquals("2.1.0 (44)", about.find<TextView>(R.id.tx_app_version).text)
        assertEquals("Copyright © ${Calendar.getInstance().get(Calendar.YEAR)} SoloPin", about.find<TextView>(R.id.tx_app_copyright).text)
    }

    @Test
    fun comingSoonBackAndTheLayoutOnlyScreensOpen() {
        TestSupport.signIn()
        // This screen's back button must finish it.
        val soon = Robolectric.buildActivity(ActBpListCountry::class.java).setup().get()
        soon.find<TextView>(R.id.btn_bill_back).performClick()
        assertTrue(soon.isFinishing)

        // These screens are only checked to inflate a layout that holds the toolbar.
        for (screen in listOf(ActDetailCall::class.java, ActOnlineCall::class.java, ActReceiptDetails::class.java))
            assertNotNull(Robolectric.buildActivity(screen).setup().get().find<View>(R.id.main_toolbar))
    }
}
