/*
 * Robolectric tests of how User requests behave when the stored session token is refused. Each
 * test sets up tokens, either through TestSupport.signIn or App's preference helpers. It then
 * fires one User request and checks the stored tokens, the error and call count, or the alert and
 * the splash screen that follow.
 */
package com.caltenix.solopin.android.session

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.general.ActSplash
import com.caltenix.solopin.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * A bare activity, brought to the resumed state by setup(). It is the Context for the User
     * calls, and the last test reads the intents it starts.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = App.getApplication(host.application)

    /**
     * Reads TestSupport.backend and throws the value away. Whatever that property's initialisation
     * does therefore happens as each test instance is built, before any request.
     */
    init {
        TestSupport.backend
    }

    @Test
    fun expiredSessionLogsInAgainAndRepeatsTheRequestWithoutParameters() {
        TestSupport.signIn(host = host)
        // Replaces the token that signIn stored with the literal "expired", so the next request
        // carries a stale one.
        app.editPreference(User.PREF_SESSION_TOKEN, "expired")

        assertTrue(await(User.isProfileNeedUpdate(host)))
        assertNotEquals("expired", User.getSessionToken(host))
    }

    @Test
    fun aSessionStillExpiredAfterTheNewLoginIsRepeatedOnlyOnce() {
        TestSupport.signIn(host = host)
        // answering yields the number of requests served while the block ran. Expecting 2 means
        // the refused request was sent once more, and the second 4004 then reached the caller as
        // the error.
        val calls = TestSupport.answering("profile/need_update", 403, """{"msg":"Your session has expired","code":"4004"}""") {
            val refused = User.isProfileNeedUpdate(host)
            waitFor("the refusal") { refused.isDone() }
            assertEquals("4004", refused.getError().obj().getString("code"))
        }
        assertEquals(2, calls)
    }

    @Test
    fun expiredSessionWithoutAUsableLoginTokenLeadsBackToTheSplash() {
        // Two cases share one loop. With no login token, the alert must show
        // msg_login_token_deleted. With the unknown token "made-up", it must show
        // msg_error_with_login_token.
        for ((loginToken, message) in listOf(null to R.string.msg_login_token_deleted, "made-up" to R.string.msg_error_with_login_token)) {
            if (loginToken == null) app.removePreference(User.PREF_LOGIN_TOKEN) else app.editPreference(User.PREF_LOGIN_TOKEN, loginToken)
            app.editPreference(User.PREF_SESSION_TOKEN, "expired")
            // On the second pass this is the first pass's alert, so the wait below ends only on a
            // new one.
            val before = ShadowAlertDialog.getLatestAlertDialog()

            User.pingProfile(host)
            waitFor("the alert") { ShadowAlertDialog.getLatestAlertDialog() != before }
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(host.getString(message), shadowOf(alert).message.toString())

            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idles the main looper so that work queued by the button runs before the started
            // intent is read.
            shadowOf(Looper.getMainLooper()).idle()
            val splash = shadowOf(host).nextStartedActivity
            assertEquals(ActSplash::class.java.name, splash.component!!.className)
            assertNotEquals(0, splash.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }
}
