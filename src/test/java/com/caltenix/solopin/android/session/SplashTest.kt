/*
 * Robolectric tests of ActSplash that cover three cases: a stored login token that works, one the
 * server does not accept, and a server that cannot be reached. Each test adjusts preferences
 * through App or TestSupport.signIn, starts the splash with startSplash, and waits in nextScreen
 * for the activity it launches. The unreachable case adds a request interceptor to the shared
 * FuelManager instance that sends every request to a closed local port. It removes the interceptor
 * in a finally block, so the Retry later in that test reaches the backend again.
 */
package com.caltenix.solopin.android.session

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.general.ActSplash
import com.caltenix.solopin.android.models.User
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = App.getApplication(host.application)

    init {
        TestSupport.backend
    }

    /**
     * Uses the launcher intent from getLaunchIntentForPackage, so the splash sees the intent a
     * normal launch would give it.
     */
    private fun startSplash(): ActSplash =
            Robolectric.buildActivity(ActSplash::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    private fun <V : View> Activity.find(id: Int): V = findViewById<V>(id)!!

    private fun nextScreen(splash: ActSplash): Intent {
        waitFor("the next screen") { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun storedLoginTokenLogsInLoadsTheProfileAndOpensTheMainMenu() {
        val phone = TestSupport.signIn(host = host)
        // Drops the session token and the cached profile, leaving only the login token. The splash
        // must then fetch the profile again, which the username check below depends on.
        app.removePreference(User.PREF_SESSION_TOKEN)
        app.removePreference(User.PREF_SESSION_USER_INFO)

        val splash = startSplash()

        assertEquals(ActMainOptions::class.java.name, nextScreen(splash).component!!.className)
        assertEquals(phone, User.getUserModelInfo(host)!!.getStringProperty("username"))
        // The splash must finish itself after handing over to the next screen.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun invalidSessionClosesTheAccountAndStartsOver() {
        // An unknown login token with no sign-in: the splash must start itself again and clear the
        // stored login token.
        app.editPreference(User.PREF_LOGIN_TOKEN, "made-up")

        val splash = startSplash()

        assertEquals(ActSplash::class.java.name, nextScreen(splash).component!!.className)
        assertNull(User.getLoginToken(host))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun unreachableServerShowsTheErrorPanelWithRetryAndClose() {
        TestSupport.signIn(host = host)
        // the server can't be reached: every request goes to a closed port
        val down: ((Request) -> Request) -> ((Request) -> Request) = { next -> { r -> r.url = URL("http://127.0.0.1:1/"); next(r) } }
        FuelManager.instance.addRequestInterceptor(down)
        val splash: ActSplash
        val closed: ActSplash
        try {
            splash = startSplash()
            // Two splashes fail under the same interceptor: one tests Close, the other tests
            // Retry.
            closed = startSplash()
            for (s in listOf(splash, closed)) waitFor("the error panel") { s.find<View>(R.id.lyt_msg).visibility == View.VISIBLE }
        } finally {
            // Removing the interceptor in finally keeps it from leaking into later tests even when
            // a wait times out.
            FuelManager.instance.removeRequestInterceptor(down)
        }
        assertEquals(View.GONE, splash.find<View>(R.id.lyt_status).visibility)
        assertEquals(splash.getString(R.string.error_ws_unknown), splash.find<TextView>(R.id.tx_msg).text.toString())

        closed.find<View>(R.id.btn_close).performClick()
        assertTrue(closed.isFinishing)

        splash.find<View>(R.id.btn_retry).performClick()
        // Retry must hide the error panel without finishing. With the server reachable, it must
        // then go on to the main menu.
        assertEquals(View.GONE, splash.find<View>(R.id.lyt_msg).visibility)
        assertFalse(splash.isFinishing)
        assertEquals(ActMainOptions::class.java.name, nextScreen(splash).component!!.className)
    }
}
