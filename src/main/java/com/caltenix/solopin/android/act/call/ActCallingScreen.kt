/*
 * Places an outgoing call through a number returned by the backend. On start it logs the call,
 * then fires two requests without waiting for each other: one fetches origin details (flag,
 * weather, local time) to decorate the screen, and the other fetches an IVR token whose reply
 * drives makeCall. makeCall validates the reply and saves the dial-in number as a contact if
 * allowed. After BuildConfig.UDR_CALL_DELAY milliseconds it checks CALL_PHONE and hands off to
 * intentCall. The pending dial lives in the shared handler, so End and Back can cancel it, and
 * failure paths end in onError.
 */
package com.caltenix.solopin.android.act.call

import android.Manifest
import com.caltenix.solopin.android.act.ActivityCustomAppCompat.Companion.REQUEST_PERMISSIONS
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.kittinunf.fuel.android.core.Json
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.caltenix.solopin.android.BuildConfig
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.models.Contact
import com.caltenix.solopin.android.utils.Utils
import org.json.JSONObject
import java.util.TimeZone

/**
 * Launch calls that make the dialer company.
 */
class ActCallingScreen : ActivityCustomAppCompat() {
    /**
     * Intent extra keys read in onCreate; an empty phone number closes the screen at once.
     */
    companion object {
        /** Phone number key for [Intent.getStringExtra] */
        const val EXTRA_PHONE_NUMBER = "extra_phone_number"

        /** Contact name key for [Intent.getStringExtra] */
        const val EXTRA_CONTACT_NAME = "extra_contact_name"
    }

    /** [Handler] to make delay calls. */
    var handler: Handler? = null

    /** Used to call from a private phone number assigned by company. */
    private var sipCall = false

    /** Phone number of destiny assigned by company. */
    var didToCall: String = ""

    /** Implementation of action to show [Intent.ACTION_CALL] */
    @SuppressLint("MissingPermission")
    fun intentCall(phoneNumber: String) {
        // ACTION_CALL dials without user confirmation and needs CALL_PHONE, which makeCall checks
        // before calling this; the string is the RFC 3966 value from the token reply. Finishing
        // right after keeps this screen from staying under the dialer.
        this.startActivity(Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber)))
        finish()
    }

    /** Make call from country phone number assigned by company, and register it as a contact in the device. */
    private fun makeCall(json: Json) {
        // Of the res values, ivr_token is only validated and did_to_call_rfc3966 is dialed, while
        // the plain did_to_call only names the saved contact and falls back to empty when absent
        // or JSON null.
        val res = json.obj().getJSONObject("res")
        val ivrToken = res?.optString("ivr_token", null)
        val didToCallNoformat = if (res.has("did_to_call") && !res.isNull("did_to_call")) res.getString("did_to_call") else ""
        didToCall = res?.optString("did_to_call_rfc3966", null) ?: ""

        // Both checks end the screen with the same toast, so a missing token and a missing dial
        // number look alike to the user.
        if (ivrToken == null) {
            with(Common) { showToast(this@ActCallingScreen, getString(R.string.error_making_call)) }
            onError()
            return
        }
        if (didToCall.isEmpty()) {
            with(Common) { showToast(this@ActCallingScreen, getString(R.string.error_making_call)) }
            onError()
            return
        }

        // Unlike the checks above, this branch returns without onError, so the screen stays open
        // and nothing is dialed.
        if (sipCall) {
            with(Common) { showToast(this@ActCallingScreen, getString(R.string.msg_coming_soon)) }
            return
        }

        // register contact to show incoming call.
        verifyPermission(object : RequestPermissionEvent() {
            // Denial only warns; the delayed dial below still goes ahead, just without the saved
            // contact.
            override fun onPermissionDenied() {
                with(Common) {
                    showToast(this@ActCallingScreen, getString(R.string.msg_error_not_permission_write_contact))
                }
            }

            override fun onPermissionGranted() {
                // The contact stores the unformatted number, not the RFC 3966 one that intentCall
                // dials.
                Contact("1", getString(R.string.app_name), arrayListOf(didToCallNoformat))
                        .addContact(this@ActCallingScreen)
            }
        }, Manifest.permission.WRITE_CONTACTS, arrayOf(Manifest.permission.WRITE_CONTACTS), REQUEST_PERMISSIONS.WRITE_CONTACTS.code)

        // wait for register contact work.
        runOnUiThread {
            // The handler is kept in the field so the End button and onBackPressed can drop this
            // pending dial before it fires.
            handler = Handler()
            handler?.postDelayed({
                verifyPermission(object : RequestPermissionEvent() {
                    override fun onPermissionDenied() {
                        runOnUiThread {
                            with(Common) {
                                showToast(this@ActCallingScreen, getString(R.string.error_permission_denied_make_calls))
                            }
                            // Without CALL_PHONE nothing can be dialed, so the screen closes after
                            // the toast.
                            onError()
                        }
                    }

                    override fun onPermissionGranted() {
                        runOnUiThread {
                            intentCall(didToCall)
                        }
                    }
                }, Manifest.permission.CALL_PHONE, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_PERMISSIONS.CALL_PHONE.code)
            }, BuildConfig.UDR_CALL_DELAY.toLong())
        }
    }

    /**
     * If makeCall has not created the handler yet, the null-safe call does nothing and Back just
     * closes.
     */
    override fun onBackPressed() {
        // Leaving with Back cancels a dial still waiting on the 2000 ms delay, as End does.
        handler?.removeCallbacksAndMessages(null)
        super.onBackPressed()
    }

    /** On failed request token of IVR. */
    fun onError() {
        // Also reached for invalid token replies and CALL_PHONE denial; it only closes the
        // activity, and any message is shown by the caller first.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_calling_screen)
        super.onCreate(savedInstanceState)

        val phoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER)
        val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME)
        if (phoneNumber.isEmpty()) {
            with(Common) { showToast(this@ActCallingScreen, getString(R.string.error_phone_number_required)) }
            finish()
            return
        }

        val context: Context = this
        // The attempt is logged before any network request, so it is recorded even if the token
        // request later fails.
        Call.registerCallLog(this, phoneNumber, contactName)

        // show the phone number being called.
        findViewById<TextView>(R.id.tx_phone_number)?.let {
            it.text = Utils.formatPhoneNumber(Utils.depuratePhoneNumber(phoneNumber))
        }

        findViewById<Button>(R.id.btn_end_call)?.let {
            it.setOnClickListener {
                // Removing the queued dial first matters: finishing alone would leave the
                // handler's callback to start the call afterwards.
                handler?.removeCallbacksAndMessages(null)
                finish()
            }
        }
        // The spinner covers both requests but is hidden only in the token request's always block.
        findViewById<ProgressBar>(R.id.pb_main).visibility = View.VISIBLE
        // Origin details only decorate the screen; this request has no fail branch, so on error
        // none of the views below are updated.
        Call.callOriginInfo(context, phoneNumber).success { json ->
            val res = json?.obj()?.getJSONObject("res")
            // Each lookup falls back on exception: a missing object becomes an empty JSONObject, a
            // missing icon URL null and a missing country code an empty string.
            val weather = try { res?.getJSONObject("weather") } catch (e: Exception) { JSONObject() }
            val timeZone = try { res?.getJSONObject("timezone") } catch (e: Exception) { JSONObject() }
            val country = try { res?.getJSONObject("country") } catch (e: Exception) { JSONObject() }
            val urlIcon = try { weather?.getString("url_icon") } catch (e: Exception) { null }
            val countryCode = try { country?.getString("country_iso2") } catch (e: Exception) { "" }
            runOnUiThread {
                Picasso.get().load(Common.getIconCountry(this, countryCode!!)).into(findViewById<ImageView>(R.id.iv_flag_country_icon))
                // The weather icon becomes the info panel's background rather than an ImageView's
                // content; load failures are ignored.
                if (urlIcon != null) Picasso.get().load(urlIcon).into(object : Target {
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // A null bitmap goes to the empty failure handler, so the background is
                        // left unchanged.
                        if (bitmap == null) {
                            onBitmapFailed(Exception(), null)
                            return
                        }

                        runOnUiThread {
                            findViewById<LinearLayout>(R.id.lyt_interest_info)?.let {
                                it.background = BitmapDrawable(resources, bitmap)
                            }
                        }
                    }
                })
                findViewById<TextView>(R.id.tx_weather_status)?.let {
                    it.text = if (weather!!.has("description")) weather.getString("description") else ""
                }
                val timeZoneId = timeZone?.optString("time_zone_id", null)
                // The info panel is shown only when the reply carries a time_zone_id; that zone
                // then formats the date and time in tx_timezone, while tx_current_time names the
                // country.
                if (timeZoneId != null && TimeZone.getTimeZone(timeZoneId) != null) {
                    findViewById<TextView>(R.id.tx_current_time)?.let {
                        it.text = getString(R.string.current_time_in_country, country?.optString("name"))
                    }
                    findViewById<TextView>(R.id.tx_timezone)?.let {
                        it.text = Utils.getFormattedDateWithMonthNameAndTime(timezone = TimeZone.getTimeZone(timeZoneId))
                    }
                    Common.showView(findViewById<LinearLayout>(R.id.lyt_interest_info), true)
                }
            }
        }

        // request token of handled by IVR.
        Call.requestCallToken(context, phoneNumber).success { json ->
            // makeCall shows toasts and finishes, so it runs on the UI thread.
            runOnUiThread { makeCall(json!!) }
        }.fail { json ->
            runOnUiThread {
                // The failed token reply is shown as a server error before the screen closes.
                WSClientWithView.showErrorFromWs(this, json!!)
                onError()
            }
        }.always {
            // Runs after success or failure, so the spinner is hidden either way.
            runOnUiThread { findViewById<ProgressBar>(R.id.pb_main).visibility = View.INVISIBLE }
        }
    }

}
