/*
 * Collects a payment card and billing address and registers them with payment provider 1. onCreate
 * binds the fields, fills in the names from the stored user info, loads the countries, and loads
 * the states each time a country is picked. Leaving the card-number field or returning from a
 * card.io scan starts a remote card-type check, and a success stores cardType. Tapping add-card
 * runs the validator, whose field rules are the Saripaar annotations below; onSuccess then calls
 * submit, which sends nothing while cardType is still null. On every path through submit, the add
 * button's loading state is ended.
 */
package com.caltenix.solopin.android.act.sales

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatImageView
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText

import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.mobsandgeeks.saripaar.annotation.Select
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.WSClientWithView
import com.caltenix.solopin.android.models.Country
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.models.State
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.views.ButtonAnimated
import com.caltenix.solopin.android.views.CreditCardFormatTextWatcher

import fr.ganfra.materialspinner.MaterialSpinner

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard

import org.json.JSONObject

class ActManageCard : ActivityCustomAppCompat() {

    @NotEmpty
    private var _etCardNumber: EditText? = null
    @NotEmpty
    private var _etCardExpMonth: EditText? = null
    @NotEmpty
    private var _etCardExpYear: EditText? = null
    @NotEmpty
    private var _etBillingFirstname: EditText? = null
    @NotEmpty
    private var _etBillingLastname: EditText? = null
    @Select(messageResId = R.string.msg_select_country)
    private var _spBillingCountry: MaterialSpinner? = null
    @Select(messageResId = R.string.msg_select_state)
    private var _spBillingState: MaterialSpinner? = null
    @NotEmpty
    private var _etBillingCity: EditText? = null
    @NotEmpty
    private var _etBillingZipcode: EditText? = null
    @NotEmpty
    private var _etBillingAddress: EditText? = null
    /**
     * Starts as null and is reset to null at the start of each type check; only a successful check
     * that returns an integer "code" sets it, and submit refuses to send while it is null.
     */
    private var cardType: Int? = null
    /**
     * Stored user JSON: its "username" is sent as billingphone, and its names prefill the billing
     * name fields.
     */
    private var userInfo: JSONObject? = null
    /**
     * Replaced as a whole when the country fetch succeeds; its order matches the adapter's
     * entries, so a spinner position can index into it.
     */
    private var _arrCountries: List<Country> = ArrayList()
    private var _arrStates: List<State> = ArrayList()

    /**
     * Asks card.io to require an expiry and to keep its confirmation step; the result comes back
     * through onActivityResult under REQUEST_CODE_SCAN_CREDIT_CARD.
     */
    private fun scanCard() {
        val scanIntent = Intent(this, CardIOActivity::class.java)

        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false)
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, false)
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false)

        startActivityForResult(scanIntent, REQUEST_CODE_SCAN_CREDIT_CARD)
    }

    private fun showCvvInfo() {
        Common.showToast(this, getString(R.string.msg_cvv_info))
    }

    /**
     * Called only from onSuccess, after the field rules pass. It builds the JSON payload from the
     * spinner selections and field text, then hands it to PaymentItem.addPaymentItem.
     */
    private fun submit() {
        var exit = false
        val paymentItem = JSONObject()
        val btnAddCard = findViewById<ButtonAnimated>(R.id.btn_add_card)
        btnAddCard?.loading()
        // The type check is asynchronous, so tapping add right after leaving the number field can
        // still find cardType null and stop here.
        if (this.cardType == null) {
            _etCardNumber?.error = this.getString(R.string.invalid_card_type)
            Common.showToast(this@ActManageCard, this.getString(R.string.invalid_card_type))
            findViewById<ButtonAnimated>(R.id.btn_add_card).completed()
            return
        }
        try {
            // The spinner position is shifted down by one before indexing, e.g. selected position
            // 3 reads _arrCountries[2]; an out-of-range index or null spinner lands in the catch
            // below.
            val countryIdx = _spBillingCountry!!.selectedItemPosition - 1
            val stateIdx = _spBillingState!!.selectedItemPosition - 1
            paymentItem.put("billingcountrycode", _arrCountries[countryIdx].getProperty("code", "") as String)
            paymentItem.put("billingstatecode", _arrStates[stateIdx].getProperty("code", "") as String)
            paymentItem.put("cardtypeid", this.cardType!!)
            paymentItem.put("cardcvvcode", findViewById<EditText>(R.id.et_cvv_code).text.toString())
            paymentItem.put("cardexpirationmonth", _etCardExpMonth?.text.toString())
            paymentItem.put("cardexpirationyear", _etCardExpYear?.text.toString())
            paymentItem.put("cardfullnumber", _etCardNumber?.text.toString())
            paymentItem.put("billingfirstname", _etBillingFirstname?.text.toString())
            paymentItem.put("billinglastname", _etBillingLastname?.text.toString())
            // If userInfo is null, this passes null, and org.json's put with a null value removes
            // the key, so billingphone is left out.
            paymentItem.put("billingphone", this.userInfo?.getString("username"))
            paymentItem.put("billingcity", _etBillingCity?.text.toString())
            paymentItem.put("billingaddress", _etBillingAddress?.text.toString())
            paymentItem.put("billingzip", _etBillingZipcode?.text.toString())
        } catch (ex: Exception) {
            Log.e(LOG_TAG, "error parsing the paymentItem", ex)
            Common.showToast(this@ActManageCard, getString(R.string.msg_internal_error))
            exit = true
        }
        if (!exit) {
            // Each callback posts to the UI thread before it touches views or calls finish.
            PaymentItem(this@ActManageCard, paymentItem).addPaymentItem(DEFAULT_PAYMENT_PROVIDER)
                    .success {
                        runOnUiThread {
                            Common.showToast(this@ActManageCard, getString(R.string.msg_card_added_successfully))
                            finish()
                        }
                    }
                    .fail { json ->
                        runOnUiThread {
                            WSClientWithView.showErrorFromWs(this@ActManageCard, json!!)
                        }

                    }
                    .always {
                        runOnUiThread {
                            val btnAddCard = findViewById<ButtonAnimated>(R.id.btn_add_card)
                            btnAddCard?.completed()
                        }
                    }
        } else {
            // The payload could not be built, so there is no request whose always callback would
            // reset the button.
            val btnAddCard = findViewById<ButtonAnimated>(R.id.btn_add_card)
            btnAddCard?.completed()
        }
    }

    /**
     * Clears cardType and any old error first, so a result from an earlier number cannot stay
     * behind. On success, a missing or non-integer "code" leaves cardType null; on failure, the
     * server's "msg" is shown on the number field.
     */
    private fun validateCardType() {
        this.cardType = null
        _etCardNumber?.error = null
        PaymentItem.verifyCardType(this@ActManageCard, _etCardNumber?.text.toString(), DEFAULT_PAYMENT_PROVIDER)
                .success {
                    this.cardType = try {
                        it.getInt("code")
                    } catch (e: Exception) {
                        null
                    }
                }
                .fail {
                    runOnUiThread { _etCardNumber?.error = it!!.obj().getString("msg") }
                }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a scan result under this request code is used; a cancelled scan with no extra does
        // nothing.
        if (requestCode == REQUEST_CODE_SCAN_CREDIT_CARD && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {

            val scanResult = data.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT)
            _etCardNumber?.setText(scanResult.cardNumber)
            if (scanResult.isExpiryValid) {
                // Formats the expiry with two digits, e.g. month 3 becomes "03" and year 2027
                // becomes "27".
                _etCardExpMonth?.setText("%02d".format(scanResult.expiryMonth))
                _etCardExpYear?.setText("%02d".format(scanResult.expiryYear - 2000))
            }

            // Split the name by white spaces
            if (scanResult.cardholderName != null) {
                // For a name "A B C", the first name becomes "A" and the last name "B C"; a
                // one-word name leaves the last name empty.
                val names = scanResult.cardholderName.split(" ")
                if (names.isNotEmpty()) {
                    _etBillingFirstname?.setText(names[0])
                    var lastname = ""
                    for (idx in (1 until names.size)) {
                        if (idx > 1) lastname += " "
                        lastname += names[idx]
                    }
                    _etBillingLastname?.setText(lastname)
                }
            }

            // The number was set in code, not by leaving the field, so the type check is started
            // here.
            validateCardType()

        }

    }

    /**
     * Asks for confirmation instead of leaving at once; only the positive choice calls
     * pressBackButton, and the negative one does nothing.
     */
    override fun onBackPressed() {
        val alertEvent = object : Common.AlertEvent {
            override fun onClickPositive() {
                this@ActManageCard.pressBackButton()
            }

            override fun onClickNegative() = Unit

        }
        val msg = getString(R.string.confirm_add_card)
        Common.showConfirmationAlert(this@ActManageCard, alertEvent,
                msg,
                getString(R.string.yes_cancel),
                getString(R.string.continue_adding)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_manage_card)
        showBarTitle = true
        super.onCreate(savedInstanceState)
        showBtnBack()
        showLogoActionBar()

        val userInfo = User.getUserInfo(this@ActManageCard)
        this.userInfo = userInfo?.obj()

        _etCardNumber = findViewById<EditText>(R.id.et_card_number)
        _etCardExpMonth = findViewById<EditText>(R.id.et_exp_card_month)
        _etCardExpYear = findViewById<EditText>(R.id.et_exp_card_year)
        _etBillingFirstname = findViewById<EditText>(R.id.et_billing_firstname)
        _etBillingLastname = findViewById<EditText>(R.id.et_billing_lastname)
        _spBillingCountry = findViewById<MaterialSpinner>(R.id.sp_billing_country)
        _spBillingState = findViewById<MaterialSpinner>(R.id.sp_billing_state)
        _etBillingCity = findViewById<EditText>(R.id.et_billing_city)
        _etBillingZipcode = findViewById<EditText>(R.id.et_billing_zipcode)
        _etBillingAddress = findViewById<EditText>(R.id.et_billing_address)

        val title = getString(R.string.add_new_card)
        showActionBarSubtitle(title)

        // Formats the card number as it is typed.
        _etCardNumber?.addTextChangedListener(CreditCardFormatTextWatcher(_etCardNumber as EditText))

        // The name fields are prefilled only when the stored key is not JSON null.
        if (!(this.userInfo?.isNull("firstname")!!)) {
            _etBillingFirstname?.setText(this.userInfo?.getString("firstname") ?: "")
        }
        if (!(this.userInfo?.isNull("lastname")!!)) {
            _etBillingLastname?.setText(this.userInfo?.getString("lastname") ?: "")
        }

        val adapterCountries = ArrayAdapter<String>(this@ActManageCard, android.R.layout.simple_dropdown_item_1line)
        val adapterStates = ArrayAdapter<String>(this@ActManageCard, android.R.layout.simple_dropdown_item_1line)

        // The list and adapter are filled inside the callback, and the adapter is attached on the
        // UI thread. With exactly one country, position 1 is selected, which with submit's
        // minus-one offset maps to that only entry.
        PaymentItem.retrieveCountry(this@ActManageCard, DEFAULT_PAYMENT_PROVIDER).success { countries ->
            _arrCountries = countries
            adapterCountries.clear()
            for (idx in 0 until _arrCountries.size) {
                adapterCountries.add(_arrCountries[idx].dataValues?.getString("name"))
            }
            runOnUiThread {
                _spBillingCountry?.adapter = adapterCountries
                if(_arrCountries.size == 1){
                    _spBillingCountry?.setSelection(1)
                }
            }
        }

        // Each country choice fetches its states and replaces _arrStates. The same adapterStates
        // is cleared and refilled, so the states of an earlier country do not stay in the list.
        _spBillingCountry?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position of -1 is ignored, so no state fetch is made.
                if (position == -1) return
                val country: Country = _arrCountries[position]
                val countryCode = country.dataValues?.getString("code")!!
                PaymentItem.retrieveState(this@ActManageCard, DEFAULT_PAYMENT_PROVIDER, countryCode)
                        .success { states ->
                            _arrStates = states
                            // The attached adapter is refilled on the UI thread, with the adapter
                            // assignment below.
                            runOnUiThread {
                                adapterStates.clear()
                                for (idx in 0 until _arrStates.size) {
                                    adapterStates.add(_arrStates[idx].dataValues?.getString("name"))
                                }
                                _spBillingState?.adapter = adapterStates
                                // With exactly one state, it is selected in the same way as a
                                // single country.
                                if(_arrStates.size == 1){
                                    _spBillingState?.setSelection(1)
                                }
                            }
                        }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                // With no country selected, the state spinner is emptied.
                _spBillingState?.adapter = null
            }
        }

        // The type check runs when the number field loses focus, not on every keystroke.
        _etCardNumber?.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus)
                validateCardType()
        }

        findViewById<AppCompatImageView>(R.id.btn_scan)?.setOnClickListener {
            scanCard()
        }

        findViewById<AppCompatImageButton>(R.id.btn_cvv_code)?.setOnClickListener {
            showCvvInfo()
        }

        // The tap only runs validation; the payload is built and sent through onSuccess.
        findViewById<ButtonAnimated>(R.id.btn_add_card)?.setOnClickListener {
            validator?.validate()
        }

    }

    companion object {
        val LOG_TAG = ActManageCard::class.java.canonicalName!!

        /**
         * Distinguishes the card.io result in onActivityResult.
         */
        val REQUEST_CODE_SCAN_CREDIT_CARD = 1 // it is a code just to identify the function
        /**
         * Provider id passed to every PaymentItem call on this screen.
         */
        val DEFAULT_PAYMENT_PROVIDER = 1
    }
    /**
     * Saripaar success callback, called once every annotated field rule holds.
     */
    override fun onSuccess() {
        super.onSuccess()
        // Validation of fields was successful, send the card
        submit()
    }
}
