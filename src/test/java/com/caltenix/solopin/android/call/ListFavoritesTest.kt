/*
 * Checks the favorites screen for a signed-in account. Its list frame must hold a ListView and the
 * primary call button must be hidden. The dialer button must be shown and open the keypad.
 */
package com.caltenix.solopin.android.call

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.act.call.ActKeypad
import com.caltenix.solopin.android.act.call.ActListFavorites
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListFavoritesTest {
    @Test
    fun favoritesShowTheListAndTheDialerBarWhoseButtonOpensTheKeypad() {
        TestSupport.signIn()
        val act = Robolectric.buildActivity(ActListFavorites::class.java,
                Intent(RuntimeEnvironment.getApplication(), ActListFavorites::class.java)).setup().get()

        assertTrue(act.requireViewById<FrameLayout>(R.id.fl_list).getChildAt(0) is ListView)
        // Unlike the keypad, this screen hides btn_primary and offers btn_dialer in its place.
        assertEquals(View.GONE, act.requireViewById<Button>(R.id.btn_primary).visibility)
        val dialer = act.requireViewById<Button>(R.id.btn_dialer)
        assertEquals(View.VISIBLE, dialer.visibility)
        dialer.performClick()
        assertEquals(ActKeypad::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }
}
