/*
 * Exercises the dial pad for a signed-in account. It covers typing and deleting digits, the rate
 * shown for the typed prefix, and the primary button with and without a number. It also checks the
 * shortcut buttons that open other screens. Each test builds the keypad into act, and the short
 * helpers read views from it, failing at once on a missing id.
 */
package com.caltenix.solopin.android.call

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.act.call.ActCallingScreen
import com.caltenix.solopin.android.act.call.ActKeypad
import com.caltenix.solopin.android.act.call.ActListContact
import com.caltenix.solopin.android.act.call.ActListFavorites
import com.caltenix.solopin.android.act.call.ActListRateZone
import com.caltenix.solopin.android.act.call.ActRecentCall
import com.caltenix.solopin.android.act.sales.addbalance.ActSelectAmount
import com.caltenix.solopin.android.act.sales.aditionalservice.ActTpSelectAccount
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.utils.Utils
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeypadTest {
    /** The flags load through Picasso, whose provider Robolectric creates only on demand. */
    @Before
    fun startPicasso() { Robolectric.setupContentProvider(PicassoProvider::class.java) }

    /**
     * Each test must set this before calling any helper.
     */
    private lateinit var act: ActKeypad

    private fun view(id: Int) = act.findViewById<View>(id)!!
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Takes the oldest intent the keypad started off Robolectric's queue, so each call sees the
     * next one.
     */
    private fun started() = shadowOf(act).nextStartedActivity
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Pins the density so the two dimension values compared below resolve to fixed pixel sizes.
     */
    @Config(qualifiers = "xhdpi")
    @Test
    fun theNumberShrinksOnceWhenLongAndKeepsThatSize() {
        TestSupport.signIn()
        act = Robolectric.buildActivity(ActKeypad::class.java).setup().get()
        val field = view(R.id.et_phone_number) as TextView
        click(R.id.btn_5)
        assertEquals(act.resources.getDimension(R.dimen.tx_default), field.textSize)
        // That makes fifteen digits in all, and the field must now use the small size.
        repeat(14) { click(R.id.btn_1) }
        assertEquals(act.resources.getDimension(R.dimen.tx_small), field.textSize)
    }

    @Test
    fun keysShowTheRateAndCallTheNumberOrTheLastOne() {
        TestSupport.signIn()
        act = Robolectric.buildActivity(ActKeypad::class.java).setup().get()
        // Five digits are typed, then one back key removes the trailing 1, leaving 5255.
        listOf(R.id.btn_5, R.id.btn_2, R.id.btn_5, R.id.btn_5, R.id.btn_1, R.id.btn_back_text).forEach { click(it) }
        assertEquals("5255", text(R.id.et_phone_number))

        // One second of looper time passes before polling, since the rate answer comes back from a
        // worker thread.
        idle(1000)
        TestSupport.waitFor("the rate") { text(R.id.btn_rate_countryname) == "Mexico" }
        assertEquals(Utils.formatRate(0.02), text(R.id.tx_rate))
        assertEquals(View.VISIBLE, view(R.id.lyt_rate).visibility)
        // The rate button passes the shown country's code, MX here, in extra_country.
        click(R.id.btn_rate_country)
        assertEquals("MX", started().getStringExtra("extra_country"))

        // With digits in the field, the primary button starts the calling screen with exactly
        // those digits.
        click(R.id.btn_primary)
        started().let {
            assertEquals(ActCallingScreen::class.java.name, it.component!!.className)
            assertEquals("5255", it.getStringExtra("extra_phone_number"))
        }

        // A long press on back empties the field, and after 800 ms of looper time the rate bar is
        // gone.
        view(R.id.btn_back_text).performLongClick()
        idle(800)
        assertEquals("", text(R.id.et_phone_number))
        assertEquals(View.GONE, view(R.id.lyt_rate).visibility)
        // With the field empty, the primary button fills in the last logged number instead of
        // starting a call.
        Call.registerCallLog(act, "5712345678")
        click(R.id.btn_primary)
        assertEquals("5712345678", text(R.id.et_phone_number))

        // Each shortcut button must start its own screen, checked by class name.
        mapOf(R.id.btn_contact to ActListContact::class.java, R.id.btn_favorites to ActListFavorites::class.java,
            R.id.btn_history to ActRecentCall::class.java, R.id.btn_topup to ActTpSelectAccount::class.java,
            R.id.btn_funds to ActSelectAmount::class.java).forEach { (id, screen) ->
            click(id)
            assertEquals(screen.name, started().component!!.className)
        }
    }
}
