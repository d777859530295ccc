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

    /**
     * This is read when JUnit builds the instance, before any test changes the zone, so the next
     * test in the same JVM starts from the device zone again.
     */
    private val deviceZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(deviceZone)

    /**
     * Puts the number in the screen's extra and runs the screen to resume. An empty string is
     * passed as it is, which reaches the no-number check.
     */
    private fun start(number: String) = Robolectric.buildActivity(ActCallingScreen::class.java,
        Intent(RuntimeEnvironment.getApplication(), ActCallingScreen::class.java).putExtra(ActCallingScreen.EXTRA_PHONE_NUMBER, number)).setup().get()

    private fun signInWithPermissions(dollars: Int): String {
        val phone = TestSupport.signIn()
        TestSupport.backend.credit(phone, dollars)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE)
        return phone
    }

    /**
     * Advances the main looper's clock by [ms] and runs any posts that fall due in that window,
     * such as the delayed dial.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun logsTheCallShowsTheCountryAndDialsTheAccessNumberTwoSecondsLater() {
        signInWithPermissions(5)
        // The device is in Tokyo; the called number is in Mexico City, 15 hours behind.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        // Formats down to the hour in Mexico City's zone, whatever the default zone is. Minutes
        // are left out, so the shown text can be matched as a prefix.
        val mexicoHour = SimpleDateFormat("MMMM, dd HH", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("America/Mexico_City") }
        // This is taken before the screen starts. If the hour turns while the screen loads, the
        // second format in the assertion below matches the later hour.
        val before = mexicoHour.format(Date())
        val act = start("525512345678")
        assertEquals("525512345678", Call.getLastLog(act))
        assertEquals(Utils.formatPhoneNumber("525512345678"), act.findViewById<TextView>(R.id.tx_phone_number)!!.text.toString())

        TestSupport.waitFor("the origin info and the access number") {
            // The test reads a non-null handler as the sign that the access number arrived. Both
            // that and the shown info layout must hold.
            act.handler != null && act.findViewById<View>(R.id.lyt_interest_info)!!.visibility == View.VISIBLE
        }
        assertEquals("Current time in Mexico", act.findViewById<TextView>(R.id.tx_current_time)!!.text.toString())
        val shown = act.findViewById<TextView>(R.id.tx_timezone)!!.text.toString()
        assertTrue(shown, shown.startsWith(before) || shown.startsWith(mexicoHour.format(Date())))
        // The last batched contact operation must carry the access number, so it is saved as a
        // contact before any dial.
        assertTrue(shadowOf(act.contentResolver).getContentProviderOperations(ContactsContract.AUTHORITY).last().toString().contains("13055550100"))
        // the dial waits: nothing has started while the access number is being saved
        assertNull(shadowOf(act).nextStartedActivity)
        // Two seconds of looper time let the pending dial run; it must call the access number in
        // tel form and close the screen.
        idle(2000)
        val dial = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:+13055550100", dial.dataString)
        assertTrue(act.isFinishing)
    }

    @Test
    fun refusalOrNoNumberClosesAndEndOrBackCancelsTheDial() {
        val phone = signInWithPermissions(0)
        val refused = start("525512345678")
        // With a zero balance the screen closes by itself after the server refuses, and no call is
        // started.
        TestSupport.waitFor("the refusal") { refused.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your balance is empty"))
        assertNull(shadowOf(refused).nextStartedActivity)

        // An empty number finishes the screen during setup, so no waiting is needed.
        assertTrue(start("").isFinishing)
        assertEquals("A phone number is required", ShadowToast.getTextOfLatestToast())

        TestSupport.backend.credit(phone, 5)
        val ended = start("525512345678")
        TestSupport.waitFor("the access number") { ended.handler != null }
        ended.findViewById<View>(R.id.btn_end_call)!!.performClick()
        // The same two seconds as in the dial case pass after End, yet nothing starts, so ending
        // the call stops the pending dial.
        idle(2000)
        assertNull(shadowOf(ended).nextStartedActivity)
        assertTrue(ended.isFinishing)

        val left = start("525512345678")
        TestSupport.waitFor("the access number") { left.handler != null }
        left.onBackPressed()
        idle(2000)
        assertNull(shadowOf(left).nextStartedActivity)
        assertTrue(left.isFinishing)
    }

    @Test
    fun answersMissingTheTokenOrTheNumberCloseWithAMessageAndOneWithoutTimeZoneHidesTheTime() {
        signInWithPermissions(5)
        // The first answer lacks ivr_token, and the second lacks both forms of did_to_call. Either
        // must close the screen with the general call error.
        for (res in listOf("""{"did_to_call":"13055550100","did_to_call_rfc3966":"tel:+13055550100"}""", """{"ivr_token":"t1"}""")) {
            TestSupport.answering("call/token", 200, """{"msg":"Call","res":$res}""") {
                val act = start("525512345678")
                TestSupport.waitFor("closing") { act.isFinishing }
                assertEquals(act.getString(R.string.error_making_call), ShadowToast.getTextOfLatestToast())
                assertNull(shadowOf(act).nextStartedActivity)
            }
        }

        // The origin answer has a country and weather but no time zone.
        TestSupport.answering("call/origin/info", 200, """{"msg":"Mexico","res":{"country":{"country_iso2":"MX","name":"Mexico"},"weather":{"description":"Sunny"}}}""") {
            val act = start("525512345678")
            // Waiting for the weather text shows the answer was applied before the hidden info
            // layout is checked.
            TestSupport.waitFor("the origin info") { act.findViewById<TextView>(R.id.tx_weather_status)!!.text.toString() == "Sunny" }
            assertTrue(act.findViewById<View>(R.id.lyt_interest_info)!!.visibility != View.VISIBLE)
        }
    }
}
