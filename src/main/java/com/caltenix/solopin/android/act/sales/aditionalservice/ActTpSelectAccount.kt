/*
 * Collects what a phone top-up needs (destination country, carrier, phone number and payment
 * method) and passes it as a sale to ActTpSelectPlan. onCreate mounts the payment fragment and
 * reads the product type from the intent. For LOCAL_TOPUP it renders the national country at once;
 * otherwise it opens the country list. A country result renders the flag and code, clears any
 * carrier and opens the carrier list, and a carrier result loads its logo. The next button runs
 * the validator, and its success path checks the shared country and carrier fields before submit
 * builds the JSON payload.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Log
import android.widget.EditText
import android.widget.TextView

import com.google.gson.Gson
import com.mobsandgeeks.saripaar.annotation.NotEmpty
import com.mobsandgeeks.saripaar.annotation.Select
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompat
import com.caltenix.solopin.android.act.general.ActMainOptions
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.frg.FrgPaymentMethod
import com.caltenix.solopin.android.models.AdServiceSale
import com.caltenix.solopin.android.models.PaymentItem
import com.caltenix.solopin.android.models.PaymentMethod
import com.caltenix.solopin.android.models.Product
import com.caltenix.solopin.android.models.TopupCarrier
import com.caltenix.solopin.android.models.TopupCountry
import com.caltenix.solopin.android.utils.Utils

import fr.ganfra.materialspinner.MaterialSpinner

import kotlinx.android.synthetic.main.activity_tp_select_account.*

import org.json.JSONObject

class ActTpSelectAccount : ActivityCustomAppCompat() {

    companion object {

        /**
         * Tag used when logging submit failures.
         */
        val LOG_TAG = ActTpSelectAccount::class.java.canonicalName!!

        const val EXTRA_PRODUCT = "extra_product"

        /**
         * Request codes that onActivityResult uses to tell apart results from the country list,
         * carrier list, contact picker and add-card screen.
         */
        const val REQUEST_CODE_SELECT_COUNTRY = 1
        const val REQUEST_CODE_SELECT_CARRIER = 2
        const val REQUEST_CODE_PICK_CONTACT = 3
        const val REQUEST_CODE_ADD_CARD = 4
    }

    /**
     * Current selections. Null means nothing has been chosen yet or a lookup failed, and onSuccess
     * blocks submission in that case.
     */
    private var carrier: TopupCarrier? = null
    private var country: TopupCountry? = null

    /**
     * The annotated views are read by the validator. The two spinners stay null until the payment
     * fragment reports that its view exists.
     */
    @NotEmpty(messageResId = R.string.msg_error_phone_number_required)
    private var et_phone_number: EditText? = null

    @Select(messageResId = R.string.select_payment_method)
    private var sp_payment_method: MaterialSpinner? = null

    @Select(messageResId = R.string.select_card_to_use)
    private var sp_payment_item: MaterialSpinner? = null

    private var frgPaymentMethod: FrgPaymentMethod? = null

    /**
     * Original button labels, captured in onCreate so the reset methods can restore them.
     */
    private var default_value_button_country: String? = null
    private var default_value_button_carrier: String? = null

    /**
     * Stays TOPUP unless the intent carries the id of another product.
     */
    private var product: Product.PRODUCT = Product.PRODUCT.TOPUP

    /**
     * Asks for confirmation. Yes opens ActMainOptions and finishes this screen. No keeps the
     * purchase in progress.
     */
    private fun cancel() {

        val event = object : Common.AlertEvent {
            override fun onClickPositive() {

                val intent = Intent(this@ActTpSelectAccount, ActMainOptions::class.java)
                intent.flags = 0
                startActivity(intent)
                finish()
            }

            override fun onClickNegative() {

            }
        }

        val message = getString(R.string.confirm_cancel_purchase)
        Common.showConfirmationAlert(
                this,
                event,
                message,
                getString(R.string.yes_cancel),
                getString(R.string.continue_buying)
        )
    }

    /**
     * The digits of the shown country code are passed along so Utils.depuratePhoneNumber can
     * normalise the picked number. For example, "+52" parses to 52, while the placeholder "  "
     * leaves nothing to parse, so toInt throws and countryCode stays null.
     */
    private fun fillContactPhoneNumber(phoneNumber: String) {

        var countryCode: Int? = null

        try {

            val txCountryCode: TextView = findViewById(R.id.tx_country_code)
            countryCode = txCountryCode.text.toString().replace("[^0-9]".toRegex(), "").toInt()
        } catch (ex: Exception) {
        }

        et_phone_number?.setText(Utils.depuratePhoneNumber(phoneNumber, countryCode, false, false))
    }

    /**
     * Opens the system contact picker only after READ_CONTACTS is granted. Both permission
     * callbacks post their work to the UI thread.
     */
    private fun findContact() {

        val requestPermissionEvent = object : ActivityCustomAppCompat.RequestPermissionEvent() {

            override fun onPermissionGranted() {

                runOnUiThread {
                    val contactPickerIntent = Intent(
                            Intent.ACTION_PICK,
                            ContactsContract.Contacts.CONTENT_URI
                    )

                    startActivityForResult(contactPickerIntent, REQUEST_CODE_PICK_CONTACT)
                }
            }

            override fun onPermissionDenied() {

                runOnUiThread { Common.showToast(this@ActTpSelectAccount, getString(R.string.msg_error_not_permission_to_find_contacts)) }
            }
        }

        verifyPermission(
                requestPermissionEvent,
                Manifest.permission.READ_CONTACTS,
                arrayOf(Manifest.permission.READ_CONTACTS),
                ActivityCustomAppCompat.Companion.REQUEST_PERMISSIONS.READ_CONTACTS.code
        )
    }

    private fun renderCarrierSelected(carrierId: Int) {

        // The carrier is cleared first so that a missing row or a query exception both end in the
        // "not found" toast with carrier null.
        carrier = null
        try {

            carrier = DbHelper.dbInstance
                    .where(TopupCarrier::class.java)
                    .equalTo("id", carrierId)
                    .findFirst()
        } catch (ex: Exception) {
        }

        if (carrier == null) {
            Common.showToast(this, getString(R.string.msg_error_carrier_not_found))
            return
        }

        // The logo view becomes visible only after the image loads. A failed load leaves it
        // hidden, as resetCarrierButton set it.
        Picasso.get()
                .load(Common.getLogoTpCarrier(this, carrier!!.id!!))
                .into(iv_carrier_logo, object : com.squareup.picasso.Callback {
                    override fun onSuccess() {

                        runOnUiThread {

                            Common.showView(iv_carrier_logo, true)
                        }
                    }

                    override fun onError(ex: Exception?) {

                    }
                })

        // Drops the arrow drawable from the button once a carrier is chosen.
        btn_carrier.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        btn_carrier?.text = carrier?.name
    }

    private fun renderCountrySelected(countryIso2: String) {

        // For a local top-up the argument is ignored and the fixed national country is used.
        if (product == Product.PRODUCT.LOCAL_TOPUP) {

            country = TopupCountry.nationalCountry
        } else {

            country = null
            try {
                country = DbHelper.dbInstance
                        .where(TopupCountry::class.java)
                        .equalTo("country_iso2", countryIso2)
                        .findFirst()
            } catch (ex: Exception) {
            }
        }

        if (country == null) {

            Common.showToast(this, getString(R.string.msg_error_country_not_found))
            return
        }

        // Changing the country invalidates the earlier carrier. The carrier is cleared and the
        // carrier list is opened at once for the new country.
        resetCarrierButton()
        btn_carrier.performClick()

        Picasso.get().load(Common.getIconCountry(
                this,
                country!!.country_iso2!!
        )).into(object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                // A null bitmap goes through the failure path, so the button then shows the
                // no_flag drawable.
                if (bitmap == null) {

                    onBitmapFailed(Exception(), null)
                    return
                }

                runOnUiThread {

                    btn_country?.setCompoundDrawablesWithIntrinsicBounds(BitmapDrawable(resources, bitmap), null, null, null)

                }
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                runOnUiThread {

                    btn_country?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.no_flag, 0, 0, 0)

                }
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        })

        tx_country_code?.text = getString(R.string.format_country_code, country?.country_code)
        btn_country?.text = country?.name
    }

    /**
     * Puts the carrier button back to its unselected look: default label, arrow icon and hidden,
     * empty logo.
     */
    private fun resetCarrierButton() {

        carrier = null
        iv_carrier_logo.setImageDrawable(null)
        btn_carrier.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow_button, 0)
        Common.hideView(iv_carrier_logo)
        btn_carrier.text = default_value_button_carrier
    }

    private fun resetCountryButton() {

        country = null
        btn_country.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_right_arrow_button, 0)
        btn_country.text = default_value_button_country
    }

    /**
     * The blank placeholder code makes later country-code parsing fall back to null until a
     * country is rendered.
     */
    private fun resetInput() {

        et_phone_number?.setText(null)
        tx_country_code?.text = "  "
    }

    /**
     * Tells the carrier list which carrier type to show and filters it by the chosen country's
     * ISO2 code.
     */
    private fun selectCarrier() {

        val intent = Intent(this, ActTpListCarrier::class.java)
        intent.putExtra("extra_type_carrier", when (product) {
            Product.PRODUCT.LOCAL_TOPUP -> "type_carrier_local_topup"
            else -> "type_carrier_topup"
        })
        intent.putExtra("extra_country", country?.country_iso2)

        startActivityForResult(intent, REQUEST_CODE_SELECT_CARRIER)
    }

    private fun selectCountry() {

        startActivityForResult(
                Intent(this, ActTpListCountry::class.java),
                ActTpListCountry.REQUEST_CODE
        )
    }

    /**
     * Builds the sale JSON with keys type, country, carrier, paymentMethod, an optional
     * paymentItem and account. Any exception inside the try, including a null selection, shows a
     * generic error and stops before ActTpSelectPlan is started.
     */
    private fun submit() {

        val data = JSONObject()
        var err = false

        try {

            data.put("type", product.id)

            val gson = Gson()
            // Non-local countries are copied out of Realm into plain objects before Gson
            // serialises them. The national country is serialised as is.
            val country = when (product) {
                Product.PRODUCT.LOCAL_TOPUP -> country
                else -> DbHelper.dbInstance.copyFromRealm(country!!)
            }

            var json = gson.toJson(country)
            data.put("country", JSONObject(json))

            json = gson.toJson(DbHelper.dbInstance.copyFromRealm(carrier!!))
            data.put("carrier", JSONObject(json))
            data.put("paymentMethod", frgPaymentMethod?.currentPaymentMethod?.dataValues)

            // A payment item is sent only when the fragment has the item spinner enabled.
            if (sp_payment_item?.isEnabled == true) {
                data.put("paymentItem", frgPaymentMethod?.currentPaymentItem?.dataValues)
            }

            var countryCode: Int? = null
            try {
                countryCode = tx_country_code.text.toString().replace("[^0-9]".toRegex(), "").toInt()
            } catch (ex: Exception) {
            }

            // The account is the typed number, normalised with the same country-code parsing used
            // for picked contacts.
            data.put("account", Utils.depuratePhoneNumber(et_phone_number?.text.toString(), countryCode, false, false))

        } catch (ex: Exception) {

            Log.e(LOG_TAG, "error sending the data", ex)
            err = true
        }

        if (err) {
            Common.showToast(this, getString(R.string.msg_error_sending_data))
            return
        }

        val sale = AdServiceSale(
                this,
                data
        )

        val intent = Intent(this, ActTpSelectPlan::class.java)
        // The sale crosses to the next screen as the string form of its dataValues.
        intent.putExtra(ActTpSelectPlan.EXTRA_SALE, sale.dataValues.toString())
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {

            // A cancelled country pick resets the country button. An OK result without data or
            // without the extra returns with nothing changed.
            REQUEST_CODE_SELECT_COUNTRY -> {

                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) return

                    renderCountrySelected(
                            data.getStringExtra(ActTpListCountry.EXTRA_COUNTRY) ?: return
                    )

                    return
                }

                resetCountryButton()
            }

            REQUEST_CODE_SELECT_CARRIER -> {

                if (resultCode == Activity.RESULT_OK) {

                    // The carrier id defaults to 0 when absent, and 0 is treated as no selection.
                    val carrierSelected = data?.getIntExtra("extra_carrier_selected", 0) ?: 0
                    if (carrierSelected == 0) return

                    renderCarrierSelected(carrierSelected)

                    return
                }

                resetCarrierButton()
            }

            REQUEST_CODE_PICK_CONTACT -> {

                if (resultCode == Activity.RESULT_OK) {

                    // Common.pickPhoneNumberFromContact resolves numbers from the returned contact
                    // URI and passes the selected value on for normalisation.
                    Common.pickPhoneNumberFromContact(this, object : Common.PickItemsEvent {
                        override fun onSelect(position: Int, value: String) {

                            fillContactPhoneNumber(value)
                        }
                    }, null, data?.data)
                }
            }

            REQUEST_CODE_ADD_CARD -> {

                // Reloads the fragment's payment items whatever the result code, so a newly added
                // card can appear.
                frgPaymentMethod?.retrieveItemAvailable()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        showBarTitle = false

        setContentView(R.layout.activity_tp_select_account)

        super.onCreate(savedInstanceState)

        showLogoActionBar()
        showBtnBack()
        showActionBarSubtitle(getString(R.string.recharge_phone))

        // The fragment hands back its spinners in onViewCreate so the validator can check them.
        // The selection callbacks do nothing here.
        frgPaymentMethod = FrgPaymentMethod.createFragmentWithEvent(
                REQUEST_CODE_ADD_CARD,
                object : FrgPaymentMethod.FrgPaymentMethodEvent {

                    override fun onViewCreate() {

                        sp_payment_method = frgPaymentMethod?.sp_payment_method
                        sp_payment_item = frgPaymentMethod?.sp_payment_item
                    }

                    override fun onSelectPaymentMethod(rowItem: PaymentMethod, paymentProvider: Int?) {

                    }

                    override fun onSelectPaymentItem(rowItem: PaymentItem) {

                    }

                    override fun onHidePaymentItem() {

                    }
                }
        )

        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.lyt_payment_method, frgPaymentMethod, "tag_payment_method")
        transaction.commit()

        et_phone_number = findViewById(R.id.et_phone_number)

        default_value_button_country = btn_country.text.toString()
        default_value_button_carrier = btn_carrier.text.toString()

        // Maps the intent's product id to the enum. An id that matches no entry keeps TOPUP.
        val productInt: Int = intent.getIntExtra(EXTRA_PRODUCT, Product.PRODUCT.TOPUP.id)
        for (prod in Product.PRODUCT.values()) {
            if (prod.id == productInt) {
                product = prod
                break
            }
        }

        btn_next?.setOnClickListener { validator?.validate() }
        // Only the international top-up lets the user change the country. A local top-up keeps the
        // national one.
        if (product == Product.PRODUCT.TOPUP) {
            btn_country?.setOnClickListener { selectCountry() }
        }
        btn_carrier?.setOnClickListener { selectCarrier() }

        btn_find_contact?.setOnClickListener { findContact() }

        btn_cancel?.setOnClickListener { cancel() }

        resetInput()

        userNeedUpdate(true)

        // A local top-up renders its country right away, which in turn opens the carrier list.
        // Other products start by opening the country list.
        when (product) {

            Product.PRODUCT.LOCAL_TOPUP -> {

                country = TopupCountry.nationalCountry
                renderCountrySelected(country!!.country_iso2!!)
            }

            else -> {

                selectCountry()
            }
        }
    }

    /**
     * Runs once the annotated fields pass validation. Country and carrier carry no annotations, so
     * they are checked here in that order before submit.
     */
    override fun onSuccess() {
        super.onSuccess()

        when {
            country == null -> Common.showToast(this, getString(R.string.msg_select_country))
            carrier == null -> Common.showToast(this, getString(R.string.msg_select_carrier))
            else -> submit()
        }
    }
}
