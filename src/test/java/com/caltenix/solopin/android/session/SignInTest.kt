/*
 * Robolectric tests that drive the registration and code-validation screens through their views,
 * against TestSupport's backend. startValidateCode registers the number through User.register and
 * opens ActValidateCode with the number and the token from the answer, so the code-screen tests
 * start where ActRegister hands over. nextScreen and toastAfterClick wait for the asynchronous
 * outcome of a click (a started activity or a newly shown toast) before the test reads it. Codes
 * are read back from the backend with lastCode.
 */
package com.caltenix.solopin.android.session

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.general.ActSplash
import com.caltenix.solopin.android.act.session.ActRegister
import com.caltenix.solopin.android.act.session.ActValidateCode
import com.caltenix.solopin.android.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val backend = TestSupport.backend
    /**
     * JUnit builds a new instance for each test method, so each test registers its own fresh
     * number.
     */
    private val phone = TestSupport.newPhone()

    /**
     * A non-null view lookup. The !! fails at once if the layout has no view with that id.
     */
    private fun <V : View> Activity.find(id: Int): V = findViewById<V>(id)!!

    private fun nextScreen(from: Activity): Intent {
        // peek leaves the intent queued. Only once one is there does nextStartedActivity take it.
        waitFor("the next screen") { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    private fun toastAfterClick(view: View): String {
        // Counting toasts before the click makes the wait end only on a toast shown after it, even
        // if its text repeats an earlier one.
        val shown = ShadowToast.shownToastCount()
        view.performClick()
        waitFor("a toast") { ShadowToast.shownToastCount() > shown }
        // Only the first line of the toast text is returned, so anything after a line break is
        // ignored.
        return ShadowToast.getTextOfLatestToast().lines().first()
    }

    private fun startValidateCode(): ActValidateCode {
        // Takes res.token from the registration answer. The !! or getJSONObject throws if the
        // answer or the field is missing, failing the test here.
        val token = await(User(host).register(phone))!!.obj().getJSONObject("res").getString("token")
        val intent = Intent(host, ActValidateCode::class.java)
                .putExtra(ActValidateCode.EXTRA_PHONE_NUMBER, phone)
                .putExtra(ActValidateCode.EXTRA_TOKEN, token)
        return Robolectric.buildActivity(ActValidateCode::class.java, intent).setup().get()
    }

    @Test
    fun registerRefusesAnEmptyNumberThenSendsTheNumberAndOpensTheCodeScreen() {
        val register = Robolectric.buildActivity(ActRegister::class.java).setup().get()
        val number = register.find<EditText>(R.id.et_username)
        val button = register.find<View>(R.id.btn_register)

        // With the field empty, the click must set the required-field error and leave the button
        // enabled.
        button.performClick()
        assertEquals(register.getString(R.string.error_field_required), number.error)
        assertTrue(button.isEnabled)

        number.setText(phone)
        button.performClick()
        // Right after a valid click the button is disabled. The final wait checks that it becomes
        // enabled again.
        assertFalse(button.isEnabled)
        val next = nextScreen(register)

        assertEquals(ActValidateCode::class.java.name, next.component!!.className)
        assertEquals(phone, next.getStringExtra(ActValidateCode.EXTRA_PHONE_NUMBER))
        assertNotNull(next.getStringExtra(ActValidateCode.EXTRA_TOKEN))
        // The backend must have issued a code for this number, which the code-screen tests then
        // type.
        assertNotNull(backend.lastCode(phone))
        waitFor("the button back") { button.isEnabled }
    }

    @Test
    fun validateCodeRefusesEmptyAndWrongCodesThenGoesOnThroughTheSplashToTheMainMenu() {
        val screen = startValidateCode()
        val pin = screen.find<EditText>(R.id.etpinverificationcode)
        val validate = screen.find<View>(R.id.btnvalidate)
        // Only the first 19 characters are compared, which holds only if the number from newPhone
        // begins with 1786.
        assertEquals("Your number: 1 786-", screen.find<TextView>(R.id.txcurrentphone).text.toString().take(19))

        validate.performClick()
        assertEquals(screen.getString(R.string.error_field_required), pin.error)

        val code = backend.lastCode(phone)
        // Picks a six-digit code that cannot match: 111111 when the real code happens to be
        // 000000, otherwise 000000.
        pin.setText(if (code == "000000") "111111" else "000000")
        assertEquals("The code is not valid", toastAfterClick(validate))

        pin.setText(code)
        // an answer without the login token is refused
        TestSupport.answering("user/code/verify", 200, """{"msg":"Verified","res":{}}""") {
            // While verify answers 200 with an empty res, the click must toast error_ws_unknown
            // and store no login token.
            assertEquals(screen.getString(R.string.error_ws_unknown), toastAfterClick(validate))
        }
        assertNull(User.getLoginToken(host))
        // With the real answer back, the same code must start the splash with CLEAR_TASK and store
        // a login token.
        validate.performClick()
        val splashIntent = nextScreen(screen)
        assertEquals(ActSplash::class.java.name, splashIntent.component!!.className)
        assertNotEquals(0, splashIntent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNotNull(User.getLoginToken(host))

        // Starts the splash from the captured intent, so the test checks that the stored login
        // token carries it on to the main menu.
        val splash = Robolectric.buildActivity(ActSplash::class.java, splashIntent).setup().get()
        assertEquals(ActMainOptions::class.java.name, nextScreen(splash).component!!.className)
    }

    @Test
    fun validateCodeResendsCallsAndChangesTheNumber() {
        val screen = startValidateCode()
        val first = backend.lastCode(phone)

        // Resend must toast the number with a leading + and make the backend issue a code
        // different from the first.
        assertEquals("We sent a new code to +$phone", toastAfterClick(screen.find(R.id.btnresend)))
        assertNotEquals(first, backend.lastCode(phone))
        assertEquals("We are calling +$phone to read out your code", toastAfterClick(screen.find(R.id.btncallforcode)))

        screen.find<View>(R.id.btnchangeaccount).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(ActRegister::class.java.name, next.component!!.className)
        // An exact comparison, so CLEAR_TOP must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
    }
}
