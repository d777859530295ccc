/*
 * Logs two calls and checks the recent-calls screen. Entries are listed newest first, and a named
 * entry shows its name. A tap or the row menu's Call starts the calling screen with the number and
 * name, and Remove deletes an entry and reloads the list.
 */
package com.caltenix.solopin.android.call

import android.app.Activity
import android.widget.ListView
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.act.call.ActCallingScreen
import com.caltenix.solopin.android.act.call.ActRecentCall
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecentCallTest {
    @Test
    fun listsCallsNewestFirstCallsAgainAndRemovesThroughTheRowMenu() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestSupport.signIn(host = host)
        Call.registerCallLog(host, "525512345678")
        // A short pause gives the two log entries different times, so their order is fixed.
        Thread.sleep(5)
        Call.registerCallLog(host, "5712345678", "Ana")

        val act = Robolectric.buildActivity(ActRecentCall::class.java).setup().get()
        val list = act.findViewById<ListView>(R.id.lv_call)!!
        // Row views are built from the adapter on demand, and row 0 is the newest entry.
        fun view(i: Int) = list.adapter!!.getView(i, null, list)
        fun row(i: Int) = view(i).findViewById<TextView>(R.id.tx_destination_phone)!!.text.toString()
        // Pops the next started intent and fails unless it opens the calling screen.
        fun calling() = shadowOf(act).nextStartedActivity.also { assertEquals(ActCallingScreen::class.java.name, it.component!!.className) }
        TestSupport.waitFor("the calls") { list.adapter?.count == 2 }
        assertEquals(listOf("Ana", Utils.formatPhoneNumber("525512345678")), listOf(row(0), row(1)))

        list.performItemClick(view(0), 0, 0)
        calling().let { assertEquals("5712345678" to "Ana", it.getStringExtra("extra_phone_number") to it.getStringExtra("extra_contact_name")) }

        // Long-pressing the older row must offer Remove, then Call.
        list.onItemLongClickListener!!.onItemLongClick(list, view(1), 1, 1)
        assertEquals(listOf("Remove", "Call"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("525512345678", calling().getStringExtra("extra_phone_number"))

        // Removes the newest entry, Ana, so after the reload only the Mexico number is left.
        list.onItemLongClickListener!!.onItemLongClick(list, view(0), 0, 0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals("Call log entry removed", ShadowToast.getTextOfLatestToast())
        TestSupport.waitFor("the list reloaded") { list.adapter!!.count == 1 }
        assertEquals(Utils.formatPhoneNumber("525512345678"), row(0))
    }
}
