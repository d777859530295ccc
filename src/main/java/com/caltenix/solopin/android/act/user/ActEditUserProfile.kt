/*
 * Lets the user edit the first name, last name, e-mail and timezone of the stored user model and
 * send the changes to the server. onCreate fills the fields from User.getUserModelInfo, loads the
 * timezones asynchronously into the spinner, and makes the save button run the validator, whose
 * rules come from the annotations on the fields. onSuccess copies the field values back into that
 * same user object, calls editAccount, and finishes with result 1 when the call succeeds. The
 * timezones list loaded in onCreate is read by onSuccess through the spinner position, so saving
 * depends on that load having completed.
 */
package com.caltenix.solopin.android.act.user

import android.Manifest
import com.caltenix.solopin.android.act.ActivityCustomAppCompat.Companion.REQUEST_PERMISSIONS
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import com.mobsandgeeks.saripaar.annotation.Email
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.mobsandgeeks.saripaar.annotation.Select
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.adp.TimezoneAdapter
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.TimeZone
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.views.ButtonAnimated
import fr.ganfra.materialspinner.MaterialSpinner
import java.util.regex.Pattern

class ActEditUserProfile: ActivityCustomAppCompat() {

    companion object {
        /**
         * Boolean extra: when true, the subtitle reads "update profile" and a button that opens
         * ActMainOptions is shown.
         */
        const val EXTRA_UPDATE_PROFILE: String = "extra_update_profile"
        /**
         * Preference key that onCreate sets to "1" each time this screen opens.
         */
        const val PREF_DONT_ASK_UPDATE_PROFILE: String = "DONT_ASK_UPDATE_PROFILE"
    }

    /**
     * Each annotation names the rule for its field and the string resource shown when that rule
     * fails.
     */
    @NotEmpty(messageResId = R.string.msg_error_firstname_required)
    private var _etfirstname: EditText? = null

    @NotEmpty(messageResId = R.string.msg_error_lastname_required)
    private var _etlastname: EditText? = null

    @Email(messageResId = R.string.msg_error_invalid_email)
    var _etemail: EditText? = null

    @Select(messageResId = R.string.msg_error_select_timezone)
    var _sptimezone: MaterialSpinner? = null

    /**
     * Read in onCreate and then changed in place by onSuccess before editAccount sends it.
     */
    var user: User? = null

    /**
     * Stays null until retrieveTimezone succeeds; the order of this list sets the spinner
     * positions.
     */
    var timezones: List<TimeZone>? = null

    /**
     * Back asks for confirmation first: only the positive answer leaves, and the negative answer
     * keeps the user editing.
     */
    override fun onBackPressed() {
        Common.showConfirmationAlert(this, object : Common.AlertEvent {
            override fun onClickPositive() {
                pressBackButton()
            }

            override fun onClickNegative() {}
        }, getString(R.string.confirm_cancel_edit_account), getString(R.string.yes_cancel), getString(R.string.continue_editing))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_edit_user)
        showBarTitle = true
        super.onCreate(savedInstanceState)

        val updateButDontAsk = intent.getBooleanExtra(EXTRA_UPDATE_PROFILE, false)

        showActionBarSubtitle(if (updateButDontAsk) R.string.update_profile else R.string.edit_account)
        showLogoActionBar()
        showBtnBack()

        _etemail = findViewById(R.id.et_email)
        _etfirstname = findViewById(R.id.et_firstname)
        _etlastname = findViewById(R.id.et_lastname)
        _sptimezone = findViewById(R.id.sp_timezone)

        // Set whether or not EXTRA_UPDATE_PROFILE was passed.
        App.getApplication(application).editPreference(PREF_DONT_ASK_UPDATE_PROFILE, "1")

        if(updateButDontAsk) {
            val btnDontAsk: ButtonAnimated = findViewById(R.id.btn_do_this_later)
            btnDontAsk.visibility = View.VISIBLE

            (findViewById(R.id.btn_do_this_later) as ButtonAnimated).setOnClickListener {
                startActivity(Intent(this, ActMainOptions::class.java))
            }
        }

        user = User.getUserModelInfo(this)

        // A property that is missing fills its field with "", the default given here.
        _etfirstname?.setText(user?.getProperty("firstname", "") as String)
        _etlastname?.setText(user?.getProperty("lastname", "") as String)
        _etemail?.setText(user?.getProperty("email", "") as String)
        // On focus, offer the e-mail addresses of the device accounts
        _etemail?.setOnFocusChangeListener { _: View, hasFocus: Boolean ->
            if(hasFocus) {
                // Reading device accounts requires GET_ACCOUNTS; if it is denied nothing happens
                // and the address can still be typed by hand.
                verifyPermission(object : RequestPermissionEvent() {
                    override fun onPermissionDenied() {

                    }

                    override fun onPermissionGranted() {
                        val emailPattern: Pattern = Patterns.EMAIL_ADDRESS
                        val accountManager: AccountManager = AccountManager.get(this@ActEditUserProfile)
                        val accounts: Array<Account> = accountManager.accounts
                        val emails: ArrayList<CharSequence> = ArrayList()

                        // Only account names that match the e-mail pattern are offered, so a name
                        // with no "@" is skipped.
                        accounts.forEach { account ->
                            if (emailPattern.matcher(account.name).matches()) {
                                emails.add(account.name)
                            }
                        }

                        // If no account matches, no picker is shown.
                        if (emails.size == 0) {
                            return
                        }

                        Common.pickItems(this@ActEditUserProfile, getString(R.string.select_email_account), emails.toTypedArray(), object : Common.PickItemsEvent {
                            override fun onSelect(idx: Int, value: String) {
                                _etemail?.setText(value)
                            }
                        }, getString(R.string.cancel))
                    }

                }, Manifest.permission.GET_ACCOUNTS, arrayOf(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS), REQUEST_PERMISSIONS.GET_ACCOUNTS.code)
            }
        }

        val btnEditAccount: ButtonAnimated? = findViewById(R.id.btn_edit_account)
        // Saving goes through validation rather than calling onSuccess directly.
        btnEditAccount?.setOnClickListener { validator?.validate() }

        // The saved id that each loaded timezone is compared against to preselect the spinner.
        val timezoneId: Int = user?.getProperty("timezone_id") as Int
        var indexTimezone: Int = -1

        // The spinner stays disabled while the load runs and is enabled again in always, after
        // either success or failure.
        _sptimezone?.isEnabled = false

        User.retrieveTimezone(this)
                .success {
                    timezones = it
                    val adapter: TimezoneAdapter = TimezoneAdapter(this, R.layout.sp_timezone_item, R.id.tx_title_item, timezones)

                    // Takes the first timezone whose id matches; if none matches, the index stays
                    // -1 and nothing is preselected.
                    for (i in 0 until (timezones?.size ?: 0)) {
                        val id: Int = timezones!![i].getProperty("timezone_id") as Int
                        if (id == timezoneId) {
                            indexTimezone = i
                            break
                        }
                    }

                    // These callbacks update views only through runOnUiThread.
                    runOnUiThread {
                        _sptimezone?.adapter = adapter

                        if(indexTimezone > -1) {
                            // Spinner positions sit one above list indices, so list index 3 is
                            // selected as position 4; onSuccess subtracts the same 1.
                            _sptimezone?.setSelection(indexTimezone + 1)
                        }
                    }
                }
                .fail {
                    runOnUiThread {
                        Common.showToast(this, getString(R.string.msg_error_retrieving_timezones))
                    }

                }
                .always {
                    runOnUiThread {
                        _sptimezone?.isEnabled = true
                    }
                }
    }

    override fun onSuccess() {
        super.onSuccess()
        val btnEditAccount: ButtonAnimated? = findViewById(R.id.btn_edit_account)
        // The button stays in its loading state until the always block calls completed.
        btnEditAccount?.loading()

        if (user == null) {
            return
        }

        user!!.setProperty("firstname", _etfirstname?.text.toString())
        user!!.setProperty("lastname", _etlastname?.text.toString())
        user!!.setProperty("email", _etemail?.text.toString())
        // Reverses the offset used in onCreate: spinner position 4 reads timezones[3].
        val timezone: TimeZone = timezones!![_sptimezone!!.selectedItemPosition - 1]

        user!!.setProperty("timezone_id", timezone.getProperty("timezone_id") as Int)

        user!!.editAccount(this)
                .success {
                    runOnUiThread {
                        Common.showToast(this, getString(R.string.msg_account_updated))
                        // The caller receives result code 1 when the account was updated.
                        setResult(1)
                        finish()
                    }
                }
                .fail {
                    runOnUiThread {
                        // The server error is shown on this screen, and the activity stays open so
                        // the user can retry.
                        WSClientWithView.showErrorFromWs(this, it!!)
                    }
                }
                .always {
                    runOnUiThread {
                        findViewById<ButtonAnimated>(R.id.btn_edit_account)?.completed()
                    }
                }
    }
}
