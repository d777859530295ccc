package com.caltenix.solopin.android.call

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.act.call.ActCallingScreen
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.utils.Utils
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CallingScreenTest {
    /** The flags load through Picasso, whose provider Robolectric creates only on demand. */
    @Before
    fun startPicasso() { Robolectric.setupContentProvider(PicassoProvider::class.java) }

    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    private fun start(number: String) = Robolectric.buildActivity(ActCallingScreen::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActCallingScreen::class.java).putExtra(ActCallingScreen.EXTRA_PHONE_NUMBER, number)).setup().get()

    private fun signInWithPermissions(dollars: Int): String {
        val phone = TestSupport.signIn()
        TestSupport.backend.credit(phone, dollars)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE)
        return phone
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun logsTheCallShowsTheCountryAndDialsTheAccessNumberTwoSecondsLater() {
        signInWithPermissions(5)
        // The device is in Tokyo; the called number is in Mexico City, 15 hours behind.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        val mexicoHour = SimpleDateFormat("MMMM, dd HH", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("America/Mexico_City") }
        val before = mexicoHour.format(Date())
        val act = start("525512345678")
        assertEquals("525512345678", Call.getLastLog(act))
        assertEquals(Utils.formatPhoneNumber("525512345678"), act.findViewById<TextView>(R.id.tx_phone_number)!!.text.toString())

        TestSupport.waitFor("the origin info and the access number") {
            act.handler != null && act.findViewById<View>(R.id.lyt_interest_info)!!.visibility == View.VISIBLE
        }
        assertEquals("Current time in Mexico", act.findViewById<TextView>(R.id.tx_current_time)!!.text.toString())
        val shown = act.findViewById<TextView>(R.id.tx_timezone)!!.text.toString()
        assertTrue(shown, shown.startsWith(before) || shown.startsWith(mexicoHour.format(Date())))
        assertTrue(shadowOf(act.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).last().toString().contains("13055550100"))
        // the dial waits: nothing has started while the access number is being saved
        assertNull(shadowOf(act).nextStartedActivity)
        idle(2000)
        val dial = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:+13055550100", dial.dataString)
        assertTrue(act.isFinishing)
    }

    @Test
    fun refusalOrNoNumberClosesAndEndCancelsTheDial() {
        val phone = signInWithPermissions(0)
        val refused = start("525512345678")
        TestSupport.waitFor("the refusal") { refused.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your balance is empty"))
        assertNull(shadowOf(refused).nextStartedActivity)

        assertTrue(start("").isFinishing)
        assertEquals("A phone number is required", ShadowToast.getTextOfLatestToast())

        TestSupport.backend.credit(phone, 5)
        val ended = start("525512345678")
        TestSupport.waitFor("the access number") { ended.handler != null }
        ended.findViewById<View>(R.id.btn_end_call)!!.performClick()
        idle(2000)
        assertNull(shadowOf(ended).nextStartedActivity)
        assertTrue(ended.isFinishing)
    }
}
