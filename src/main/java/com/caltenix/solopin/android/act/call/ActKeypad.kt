/*
 * Runs the dial-pad screen: a keypad fragment writes digits into the phone number field, and each
 * change to that field resizes the text and, one second after the last change, looks up the call
 * rate and country for the number. The lookup fills the rate row with the country name, flag and
 * formatted rate, and stores the country's iso2, which the rate button passes to the rate zone
 * list. The bottom bar's call button either fills an empty field with the last called number or
 * runs the form validator; when validation passes, onSuccess opens the calling screen. onCreate
 * must bind the views before it builds the fragments, because the keypad fragment is handed the
 * number field and the back button.
 */
package com.caltenix.solopin.android.act.call

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.mobsandgeeks.saripaar.ValidationError
import com.mobsandgeeks.saripaar.Validator
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.FormValidator
import com.caltenix.solopin.android.frg.FrgKeypad
import com.caltenix.solopin.android.frg.FrgNavigationBottom
import com.caltenix.solopin.android.models.Call
import com.caltenix.solopin.android.utils.Utils

import org.json.JSONObject

class ActKeypad : ActivityCustomAppCompat(), FormValidator.Companion.EventFormValidator {
    private var btnback: Button? = null
    /**
     * Shows the looked-up country name, with the flag as its left drawable; only the rate lookup
     * sets it.
     */
    var btnratecountryname: Button? = null
    /**
     * Holds the formatted rate. A lookup that returns no rate leaves it unchanged, so an earlier
     * rate stays on screen.
     */
    var txrates: TextView? = null
    var rateCountryIso2: String? = null

    /**
     * Container the keypad fragment is added into; Common.showView shows it after the transaction
     * commits.
     */
    private var lytcontentphonepad: FrameLayout? = null

    /**
     * rateCountryIso2 holds the iso2 from the last finished lookup. Until one finishes, tapping the
     * rate button does nothing.
     */
    private fun openRateDetail() {
        if (rateCountryIso2 == null) return
        val i = Intent(this, ActListRateZone::class.java)
        i.putExtra("extra_country", rateCountryIso2)
        startActivity(i)
    }

    /**
     * Picks a pixel text size by length: over 20 characters gets tx_tiny, 14 to 20 gets tx_small,
     * anything shorter gets tx_default. For example, a 15-character number fails the first test,
     * passes length > 13 and gets tx_small.
     */
    fun renderSizeInput(phoneNumber: String) {
        // change size text
        val maxTinySize = resources.getDimension(R.dimen.tx_tiny)
        val smallSize = resources.getDimension(R.dimen.tx_small)
        val defaultSize = resources.getDimension(R.dimen.tx_default)
        // Checks the current size first so the size is only set when it differs. The early returns
        // keep a longer number from falling through to a larger size. The dimensions are in pixels.
        if (phoneNumber.length > 20) {
            if (etphonenumber == null || etphonenumber?.textSize != maxTinySize)
                etphonenumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTinySize)
            return
        }
        if (phoneNumber.length > 13) {
            if (etphonenumber == null || etphonenumber?.textSize != smallSize)
                etphonenumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallSize)
            return
        }
        if (etphonenumber == null || etphonenumber?.textSize != defaultSize) {
            etphonenumber?.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = true
        setContentView(R.layout.activity_keypad)
        super.onCreate(savedInstanceState)
        btnratecountryname = findViewById(R.id.btn_rate_countryname)
        txrates = findViewById(R.id.tx_rate)
        lytcontentphonepad = findViewById(R.id.lyt_content_phonepad)
        btnback = findViewById(R.id.btn_back_text)
        etphonenumber = findViewById(R.id.et_phone_number)
        showLogoActionBar()
        showBtnBack()

        // The rate row starts hidden. A lookup for a non-empty number shows it, and onEmpty hides
        // it again.
        findViewById<LinearLayout>(R.id.lyt_rate)?.visibility = View.GONE
        
        // Add  fragment
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Created on the first key press and reused by every later press, so each new press can
        // cancel the lookup still waiting.
        var handlerFindRate: Handler? = null
        val eventKeypad = object : FrgKeypad.Companion.FrgKeypadEvent {
            override fun onEmpty() {
                findViewById<LinearLayout>(R.id.lyt_rate)?.let {
                    Common.hideView(it)
                }
            }

            override fun onFinish() {

            }

            override fun onBack(value: String) {
                renderSizeInput(value)
            }

            override fun onPressKey(value: String) {
                renderSizeInput(value)
                // Keeps the cursor at the end after each change; the throw fires only when the
                // field has no text object.
                etphonenumber?.setSelection(etphonenumber?.text?.length ?: throw NullPointerException())

                // Debounce: typing 1, 12 and 123 less than a second apart removes each waiting
                // callback, so only the lookup for 123 runs, 1000 ms after the last key.
                if (handlerFindRate != null) {
                    handlerFindRate?.removeCallbacksAndMessages(null)
                } else {
                    handlerFindRate = Handler()
                }

                handlerFindRate?.postDelayed(
                    {
                        // Runs one second after the last change, on the thread that created the
                        // handler. The success callback reads res, then its country (iso2 and
                        // name), then the rate. A missing key inside a present object yields an
                        // empty object, an empty iso2, the not-available name or a null rate
                        // instead of an error.
                        Call.phoneRate(this@ActKeypad, value).success {
                            val res = if (it != null) {
                                try {
                                    it.obj()?.getJSONObject("res")
                                } catch (e: Exception) {
                                    JSONObject()
                                }
                            } else {
                                null
                            }
                            val country = if (res != null) {
                                try {
                                    res.getJSONObject("country")
                                } catch (e: Exception) {
                                    JSONObject()
                                }
                            } else {
                                null
                            }
                            val iso2 = (if (country != null) {
                                try {
                                    country.getString("iso2")
                                } catch (e: Exception) {
                                    ""
                                }
                            } else {
                                null
                            }) ?: throw TypeCastException("null cannot be cast to non-null type kotlin.String")
                            val countryname = try {
                                // country is non-null here; a missing name falls back to the
                                // not-available string.
                                country?.getString("name")
                            } catch (e: Exception) {
                                getString(R.string.short_not_available)
                            }
                            val rate = if (res != null) {
                                try {
                                    res.getDouble("rate")
                                } catch (e: Exception) {
                                    null
                                }
                            } else {
                                null
                            }

                            // runOnUiThread posts the view updates to the main thread, whichever
                            // thread delivers the success callback.
                            runOnUiThread {
                                btnratecountryname?.text = countryname ?: ""

                                // The flag loads asynchronously; if it fails, the button shows the
                                // no_flag drawable instead.
                                Picasso
                                    .get()
                                    .load(Common.getIconCountry(this@ActKeypad, iso2))
                                    .into(object : Target {
                                        override fun onBitmapFailed(
                                            e: Exception?,
                                            errorDrawable: Drawable?
                                        ) {
                                            runOnUiThread {
                                                btnratecountryname?.setCompoundDrawablesWithIntrinsicBounds(
                                                    R.drawable.no_flag,
                                                    0,
                                                    0,
                                                    0
                                                )
                                            }
                                        }

                                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                                        }

                                        override fun onBitmapLoaded(
                                            bitmap: Bitmap?,
                                            from: Picasso.LoadedFrom?
                                        ) {
                                            // A null bitmap is handled as a failure, so the button
                                            // still gets the no_flag image.
                                            if (bitmap == null) {
                                                onBitmapFailed(Exception(), null)
                                                return
                                            }
                                            runOnUiThread {
                                                // Show the flag as the button's left drawable
                                                btnratecountryname?.setCompoundDrawablesWithIntrinsicBounds(
                                                    BitmapDrawable(resources, bitmap),
                                                    null,
                                                    null,
                                                    null
                                                )
                                            }
                                        }
                                    })

                                if (rate != null) {
                                    txrates?.text = Utils.formatRate(rate)
                                }

                                // Shows the row only for a non-empty number, and only if it is not
                                // already visible, so repeated lookups do not repeat showView.
                                if (value.isNotEmpty() && findViewById<LinearLayout>(R.id.lyt_rate).visibility != View.VISIBLE) {
                                    findViewById<LinearLayout>(R.id.lyt_rate)?.let {
                                        Common.showView(it)
                                    }
                                }

                                // Stored after the views are updated; from then on openRateDetail
                                // opens the rate list with this value.
                                rateCountryIso2 = iso2
                            }
                        }
                    },
                    1000
                )
            }
        }
        // The keypad fragment gets the number field and the back button; the throws fire if either
        // view was not found in the layout.
        val frgKeypad = FrgKeypad()
            .setEvent(eventKeypad).setTextInput(
                etphonenumber
                    ?: throw TypeCastException("null cannot be cast to non-null type android.widget.TextView")
            ).setButtonBack(
                btnback
                    ?: throw TypeCastException("null cannot be cast to non-null type android.widget.Button")
            )
        fragmentTransaction.add(
            R.id.lyt_content_phonepad,
            frgKeypad
        )
        // Every text change, whether typed or set through setText (as in the last-call fill
        // below), goes through onPressKey. It therefore also resizes the text, moves the cursor
        // and restarts the one-second rate lookup.
        etphonenumber?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                eventKeypad.onPressKey(s.toString())
                frgKeypad.showButtonBack()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Add navigation fragment
        fragmentTransaction.add(
            R.id.fl_navigation_bottom, FrgNavigationBottom().setEvent(object :
                FrgNavigationBottom.Companion.FrgNavigationBottomEvent {
                // An empty field is filled with Call.getLastLog instead of dialing, which also
                // starts a rate lookup through the text watcher. A second press then validates
                // that number.
                override fun onPressCall(view: Button) {
                    // show tip text number
                    if ((etphonenumber
                            ?: throw NullPointerException()).text.toString().isEmpty()
                    ) {
                        // get last call
                        val lastLog = Call.getLastLog(this@ActKeypad)
                        (etphonenumber ?: throw NullPointerException()).setText(lastLog)
                    } else {
                        validator?.validate()
                    }
                }

                override fun onDialerCall(view: Button) {
                }

            }).showButtonCall()
        )
        // Both fragments are added in one transaction and committed together.
        fragmentTransaction.commit()
        Common.showView(
            lytcontentphonepad ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")
        )


        // contact action button
        findViewById<Button>(R.id.btn_contact).setOnClickListener {
            val i = Intent(this@ActKeypad, ActListContact::class.java)
            startActivity(i)
        }

        // button call
        validator = Validator(this)
        // Validator(this) checks the annotated etphonenumber field. FormValidator gets this
        // activity as its event target, so results arrive in the overrides below.
        validator?.setValidationListener(FormValidator(this, this))

        findViewById<Button>(R.id.btn_rate_country).setOnClickListener {
            openRateDetail()
        }

        // Sizes any text already in the field when the screen opens.
        renderSizeInput(etphonenumber?.text.toString())
    }

    @NotEmpty(messageResId = R.string.error_field_required)
    var etphonenumber: EditText? = null

    override fun onErrorBeforeValidation(errors: List<ValidationError>) {
    }

    override fun onErrorAfterValidation(errors: List<ValidationError>) {
    }

    /**
     * Called once validation passes; the current text is passed unchanged as extra_phone_number to
     * the calling screen.
     */
    override fun onSuccess() {
        etphonenumber?.text?.let {
            val phoneNumber = it.toString()

            // next screen
            val i = Intent(this, ActCallingScreen::class.java)
            i.putExtra("extra_phone_number", phoneNumber)
            startActivity(i)
        }
    }
}
