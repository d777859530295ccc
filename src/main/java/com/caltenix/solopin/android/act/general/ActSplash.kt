/*
 * Splash screen that picks the first screen to show. With no stored login token it opens
 * registration. With a token it logs in, then fetches user info, then opens the main options
 * screen. Either failure goes to errorResponse, which shows the web service error and then either
 * closes the account and relaunches this screen, when the code matches the invalid-session code,
 * or swaps the loading panel for an error message whose retry button reruns reviewScreen.
 */
package com.caltenix.solopin.android.act.general

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.BuildConfig
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.session.ActRegister
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.User

class ActSplash : ActivityCustomAppCompat() {

    private var codeInvalidSession: Int? = null
    private var loginToken: String? = null

    /**
     * A missing or unparsable "code" is only logged and leaves code null, which leads to the error
     * panel. result must be non-null because of the !! below.
     */
    fun errorResponse(result: Json?) {
        var code: String? = null
        try {
            code = result?.obj()?.getString("code")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "error retrieving the code", e)
        }
        WSClientWithView.showErrorFromWs(this, result!!)
        // The stored Int is turned into text so it can match the code read from the JSON.
        if (codeInvalidSession != null && code == codeInvalidSession.toString()) {
            logout()
        } else {
            runOnUiThread { showError() }
        }
    }

    /**
     * Replaces the activity's intent with a flag-free one for this class, starts it, and finishes
     * the current instance.
     */
    private fun logout() {
        val user = User(this)
        user.closeAccount()
        // reset the intent
        intent = Intent(this, ActSplash::class.java)
        intent.flags = 0
        startActivity(intent)
        this.finish()
    }

    /**
     * Finishing right after starting keeps the splash out of the back stack.
     */
    fun openScreen(intent: Intent) {
        startActivity(intent)
        finish()
    }

    /**
     * Restores the loading state before each attempt; the !! requires tx_msg in the layout.
     */
    private fun resetView() {
        val lytStatus: LinearLayout? = findViewById(R.id.lyt_status)
        lytStatus?.visibility = View.VISIBLE

        val lytMsg: LinearLayout? = findViewById(R.id.lyt_msg)
        lytMsg?.visibility = View.GONE

        val txMsg = findViewById<TextView>(R.id.tx_msg)!!
        txMsg.text = ""
    }

    private fun reviewScreen() {
        // error code the web service returns for an invalid session
        codeInvalidSession = BuildConfig.UDR_WS_CODE_INVALID_SESSION
        if (loginToken == null) {
            openScreen(Intent(this, ActRegister::class.java))
        } else {
            resetView()
            val user = User(this)
            // User info is fetched only after login succeeds, and both failures share
            // errorResponse.
            user.login(loginToken!!).success {
                User.retrieveUserInfo(this@ActSplash).success {
                    runOnUiThread {
                        intent = Intent(this, ActMainOptions::class.java)
                        openScreen(intent)
                    }
                }.fail { e -> errorResponse(e) }
            }.fail { e -> errorResponse(e) }
        }
    }

    private fun showError() {
        val lytStatus: LinearLayout? = findViewById(R.id.lyt_status)
        lytStatus?.visibility = View.GONE

        val lytMsg: LinearLayout? = findViewById(R.id.lyt_msg)
        lytMsg?.visibility = View.VISIBLE

        val txtMsg = findViewById<TextView>(R.id.tx_msg)
        txtMsg?.text = getString(R.string.error_ws_unknown)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The token is read once here, so retries reuse the same token.
        setContentView(R.layout.activity_splash)

        super.onCreate(savedInstanceState)
        ping = false
        loginToken = User.getLoginToken(this)

        val txtStatus = findViewById<TextView>(R.id.tx_status)
        if (txtStatus != null) {
            txtStatus.text = getString(R.string.loading)
        }

        val btnRetry = findViewById<Button>(R.id.btn_retry)
        btnRetry?.setOnClickListener { reviewScreen() }

        val btnClose = findViewById<Button>(R.id.btn_close)
        btnClose?.setOnClickListener { finish() }

        val txtVersion = findViewById<TextView>(R.id.tx_app_version)
        if (txtVersion != null) {
            txtVersion.text = String.format("%s %s", getString(R.string.app_name), BuildConfig.VERSION_NAME)
        }

        val txtPoweredBy= findViewById<TextView>(R.id.tx_powered_by)
        if(txtPoweredBy != null) {
            txtPoweredBy.text = getString(R.string.powered_by, "Acme Vendor Co")
        }

        // Runs after the buttons are wired, so a failed first attempt can be retried.
        reviewScreen()

    }

    companion object {

        private val LOG_TAG = ActSplash::class.java.canonicalName
    }
}
