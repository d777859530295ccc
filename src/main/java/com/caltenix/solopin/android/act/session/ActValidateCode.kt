/*
 * Runs a screen where the user enters a verification code, using a token and phone number taken
 * from the launching Intent's extras. Tapping validate starts Saripaar validation through a
 * FormValidator listener, and only its onSuccess callback sends the code with the token via
 * User.validateCode. The resend and call-for-code buttons post the same token to their own web
 * service endpoints and toast the message returned. Each request puts its button into a loading
 * state and restores it in the always callback on the UI thread. After a successful validation the
 * app is restarted at the splash screen and this activity finishes.
 */
package com.caltenix.solopin.android.act.session

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.chaos.view.PinView
import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.general.ActSplash
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.FormValidator
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.utils.Utils
import com.caltenix.solopin.android.views.ButtonAnimated

class ActValidateCode : ActivityCustomAppCompat(), FormValidator.Companion.EventFormValidator {

    /**
     * PUBLIC VARIABLES
     */
    var token: String? = null
    var phoneNumber: String? = null

    /**
     * PRIVATE VARIABLES
     */
    private var btnvalidate: ButtonAnimated? = null
    private var btnchangeaccount: Button? = null
    private var btnresend: ButtonAnimated? = null
    private var btncallforcode: ButtonAnimated? = null
    /**
     * Saripaar checks this field when validator.validate() runs and reports error_field_required
     * if the PinView is empty.
     */
    @NotEmpty(messageResId = R.string.error_field_required)
    private var etpinverificationcode: PinView? = null
    private var txcurrentphone: TextView? = null

    companion object {

        /**
         * Keys for the Intent extras that onCreate reads into token and phoneNumber; a launcher
         * must put both.
         */
        val EXTRA_TOKEN = "extra_register_token"
        val EXTRA_PHONE_NUMBER = "extra_phone_number"

    }

    /**
     * REQUESTS
     */

    private fun callForCode(){

        this.btncallforcode?.loading()

        // The request body carries only the token; no code or phone number is sent for a call
        // request.
        val params = arrayListOf<Pair<String, Any?>>(Pair("token", this.token))
        WSClientWithView(this, "POST", "/user/code/call", params)
                .requestWithView(getString(R.string.call_for_code))
                .success {

                    // Falls back to the generic error_ws_unknown text when the response has no msg
                    // or an empty one, so the toast is never blank.
                    val msg = if (it?.obj()?.getString("msg") == null || it.obj().getString("msg").isEmpty()) {
                        getString(R.string.error_ws_unknown)
                    } else {
                        it.obj().getString("msg")
                    }

                    // The toast is posted through runOnUiThread, so it is shown on the main thread
                    // whichever thread runs the callback.
                    this.runOnUiThread { Common.showToast(this, msg) }

                }
                .fail { WSClientWithView.showErrorFromWs(this, it!!) }
                .always {
                    // always runs after both success and fail, so the button leaves its loading
                    // state in either outcome.
                    this.runOnUiThread {
                        this.btncallforcode?.completed()
                    }
                }

    }

    private fun resendCode() {

        this.btnresend?.loading()

        val params = arrayListOf<Pair<String, Any?>>(Pair("token", this.token))
        WSClientWithView(this, "POST", "/user/code/resend", params)
                .requestWithView(getString(R.string.call_for_code))
                .success {

                    val msg = if (it?.obj()?.getString("msg") == null || it.obj().getString("msg").isEmpty()) {
                        getString(R.string.error_ws_unknown)
                    } else {
                        it.obj().getString("msg")
                    }

                    this.runOnUiThread { Common.showToast(this, msg) }
                }
                .fail { WSClientWithView.showErrorFromWs(this, it!!) }
                .always {
                    this.runOnUiThread {
                        this.btnresend?.completed()
                    }
                }

    }

    private fun validateCode(){

        this.btnvalidate?.loading()

        // The token is asserted non-null here, and the PinView's current text is sent as the code.
        User(this).validateCode(this.token!!, etpinverificationcode?.text.toString())
                .success {
                    this.runOnUiThread {

                        // Clear the stored don't-ask-to-update-profile flag
                        App.getApplication(this.application).removePreference("DONT_ASK_UPDATE_PROFILE")
                        // The Intent goes through Common.clearHistoryStack before the splash
                        // screen starts, and finish() then removes this screen.
                        val i = Intent(this, ActSplash::class.java)
                        Common.clearHistoryStack(i)
                        this.startActivity(i)
                        this.finish()

                    }
                }
                .fail { WSClientWithView.showErrorFromWs(this, it!!) }
                .always {
                    this.runOnUiThread {
                        this.btnvalidate?.completed()
                    }
                }

    }

    /**
     * OVERRIDE METHODS
     */

    override fun onCreate(savedInstanceState: Bundle?) {

        // ping and the layout are both set before super.onCreate, so the base class's onCreate
        // sees this value and the inflated views.
        this.ping = false
        this.setContentView(R.layout.activity_val_code)
        super.onCreate(savedInstanceState)
        this.showLogoActionBar()

        this.phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
        this.token = intent.getStringExtra(EXTRA_TOKEN)

        this.etpinverificationcode = findViewById(R.id.etpinverificationcode)
        this.txcurrentphone = findViewById(R.id.txcurrentphone)
        this.btnvalidate = findViewById(R.id.btnvalidate)
        this.btnchangeaccount = findViewById(R.id.btnchangeaccount)
        this.btnresend = findViewById(R.id.btnresend)
        this.btncallforcode = findViewById(R.id.btncallforcode)


        this.btnchangeaccount?.setOnClickListener {
            val intent = Intent(this, ActRegister::class.java)
            // With FLAG_ACTIVITY_CLEAR_TOP, if ActRegister is already on the back stack, the
            // activities above it, this one included, are closed.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }

        this.btnresend?.setOnClickListener {

            this.resendCode()
        }

        this.btncallforcode?.setOnClickListener {

            this.callForCode()
        }

        // The number is reformatted before it fills the current_phone format string shown to the
        // user.
        this.phoneNumber = Utils.formatPhoneNumber(phoneNumber)
        this.txcurrentphone?.text = getString(R.string.current_phone, phoneNumber)

        this.btnvalidate?.setOnClickListener {

            // Only starts validation; the network request is sent from onSuccess once every
            // annotated field passes.
            this.validator?.validate()

        }

        // Assigned after the click listener is set, but onCreate finishes before any click can
        // arrive, so validator is ready by then.
        this.validator = Validator(this)
        this.validator?.setValidationListener(FormValidator(this, this))

    }

    override fun onSuccess() {

        this.validateCode()

    }

    override fun onErrorBeforeValidation(errors: List<ValidationError>) {

    }

    override fun onErrorAfterValidation(errors: List<ValidationError>) {

    }


}
