/*
 * Robolectric tests of the profile editing screen. Each test calls open(), which signs in, builds
 * ActEditUserProfile and waits until the time zone spinner has an adapter and is enabled. The
 * tests then drive the screen through its fields, the spinner, the save button, back presses and
 * dialog buttons. They check the outcome through toasts, field errors, dialogs, the result code,
 * the next started activity and a fresh read of the user info. open() has to come first in every
 * test, because spinner(), field() and save() all read the lateinit act.
 */
package com.caltenix.solopin.android.general

import android.Manifest
import android.app.Activity
import android.accounts.Account
import android.accounts.AccountManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.act.user.ActEditUserProfile
import com.caltenix.solopin.android.models.TimeZone
import com.caltenix.solopin.android.models.User
import fr.ganfra.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * A missing view throws here through the non-null assertion, so the failure points at the
     * lookup rather than at a later assertion.
     */
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!
    /**
     * Only open() assigns this, so using any helper before open() throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var act: ActEditUserProfile

    private fun open(update: Boolean = false) {
        TestSupport.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), ActEditUserProfile::class.java)
        // The extra_update_profile flag is what makes the Do this later button visible in
        // fromThePromptDoThisLaterOpensTheMainMenu.
        if (update) intent.putExtra("extra_update_profile", true)
        // setup() takes the activity through create, start, resume and visible in one call, so its
        // views exist when get() returns.
        act = Robolectric.buildActivity(ActEditUserProfile::class.java, intent).setup().get()
        // The time zones arrive after setup. Waiting for an adapter and an enabled spinner keeps
        // the tests from selecting positions in an empty or locked list.
        TestSupport.waitFor("the time zones") { spinner().adapter != null && spinner().isEnabled }
    }

    private fun spinner() = act.find<MaterialSpinner>(R.id.sp_timezone)
    private fun field(id: Int) = act.find<EditText>(id)
    private fun save() = act.find<View>(R.id.btn_edit_account).performClick()

    @Test
    fun savesNamesEmailAndTimeZone() {
        open()
        // the user's own time zone (id 1, the first row under the hint) is chosen
        assertEquals(1, spinner().selectedItemPosition)
        assertEquals("Eastern Time (US & Canada)", (spinner().selectedItem as TimeZone).getProperty("name"))
        field(R.id.et_firstname).setText("Ana")
        field(R.id.et_lastname).setText("Ruiz")
        field(R.id.et_email).setText("ana@example.com")
        // Position 9 is later read back as timezone_id 9, the same position-equals-id pairing as
        // the preselected row 1 with id 1.
        spinner().setSelection(9)
        save()
        // Saving finishes the activity, so isFinishing marks the end of the save round trip.
        TestSupport.waitFor("the save") { act.isFinishing }
        assertEquals(act.getString(R.string.msg_account_updated), ShadowToast.getTextOfLatestToast())
        // The value 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, which is -1.
        assertEquals(1, shadowOf(act).resultCode)
        // The profile is read back through User.retrieveUserInfo instead of the form, so the check
        // covers what was actually stored.
        val saved = await(User.retrieveUserInfo(act)).obj().getJSONObject("res")
        // Joining the four fields into one string makes a single assertion whose failure shows
        // every field at once.
        assertEquals("Ana Ruiz ana@example.com 9", listOf("firstname", "lastname", "email", "timezone_id").joinToString(" ") { saved.getString(it) })
    }

    @Test
    fun emptyNamesBadEmailAndNoTimeZoneShowTheirErrors() {
        open()
        field(R.id.et_email).setText("ana@")
        // Position 0 is the hint row above the first zone, so selecting it means no time zone is
        // chosen.
        spinner().setSelection(0)
        save()
        // Idling the main looper runs any posted work before the field errors and the toast are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(act.getString(R.string.msg_error_firstname_required), field(R.id.et_firstname).error)
        assertEquals(act.getString(R.string.msg_error_lastname_required), field(R.id.et_lastname).error)
        assertEquals(act.getString(R.string.msg_error_invalid_email), field(R.id.et_email).error)
        // A missing time zone has no text field to carry an error, so it is reported as a toast
        // instead.
        assertEquals(act.getString(R.string.msg_error_select_timezone), ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
    }

    @Test
    fun backAsksBeforeLeaving() {
        open()
        // The first back press only shows the confirmation, and the negative button must leave the
        // activity running.
        act.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(act.getString(R.string.confirm_cancel_edit_account), shadowOf(ask).message)
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(act.isFinishing)
        act.onBackPressed()
        // A second back press asks again, and this time the positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.isFinishing)
    }

    @Test
    fun fromThePromptDoThisLaterOpensTheMainMenu() {
        open(update = true)
        val later = act.find<View>(R.id.btn_do_this_later)
        assertEquals(View.VISIBLE, later.visibility)
        later.performClick()
        assertEquals(ActMainOptions::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun emailFieldOffersTheDevicesEmailAccounts() {
        open()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS)
        shadowOf(AccountManager.get(act)).addAccount(Account("ana@example.com", "com.example"))
        // This account's name has no @, so the assertion below shows that only email-shaped names
        // are offered.
        shadowOf(AccountManager.get(act)).addAccount(Account("ana", "com.example.chat"))
        field(R.id.et_email).requestFocus()
        val pick = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("ana@example.com"), shadowOf(pick).items.map { it.toString() })
        // Choosing the single offered item copies it into the email field.
        shadowOf(pick).clickOnItem(0)
        assertEquals("ana@example.com", field(R.id.et_email).text.toString())
    }
}
