/*
 * Base class for sale confirmation screens. onCreate parses the sale JSON passed in the EXTRA_SALE
 * extra, shows a toast and finishes if that fails, lets the subclass build the Sale through
 * initSale, and then attaches payment-provider data to it. Subclasses implement
 * retrieveInformation, which runs on every resume, and confirm. They can call
 * preparePaymentMethodElement and prepareTotalElement to fill the shared elements map with
 * labelled values. openTermsAndConditions shows the terms dialog and replaces any copy that is
 * already open.
 */
package com.caltenix.solopin.android.act.sales

import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityCustomAppCompatWithElements
import com.caltenix.solopin.android.act.sales.addbalance.ActConfirmAddBalance
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.dg.DgTermsAndConditions
import com.caltenix.solopin.android.models.PaymentMethod
import com.caltenix.solopin.android.models.Sale
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.android.utils.Utils
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable
import org.json.JSONObject

abstract class ActSaleConfirmation : ActivityCustomAppCompatWithElements()
{
    /**
     * Set once in onCreate from initSale. It stays null when the extra could not be parsed, in
     * which case the activity is finishing.
     */
    @Nullable
    var sale: Sale? = null
        protected set

    /**
     * Rebuilt by preparePayProviderData and stored on the sale under "pay_provider_data".
     */
    @Nullable
    protected var paymentProviderData: JSONObject? = null
    private var saleInformation: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBtnBack()
        showLogoActionBar()

        try
        {
            // A missing extra or text that is not valid JSON throws here. The exception is
            // swallowed and saleInformation stays null.
            this.saleInformation = JSONObject(intent.getStringExtra(EXTRA_SALE))
        }
        catch (ex: Exception) {}

        if (saleInformation == null)
        {
            Common.showToast(this, getString(R.string.error_retrieving_sale_information))
            // Calling finish inside onCreate sends the activity straight to destruction, so
            // onResume, and with it retrieveInformation, does not run without a sale.
            finish()
            return
        }

        this.sale = initSale(saleInformation!!)

        // Must come after initSale, because it reads paymentMethod and paymentItem from the sale.
        preparePayProviderData()
    }

    @NotNull
    abstract fun initSale(saleInfo: JSONObject) : Sale

    override fun onResume() {
        super.onResume()

        retrieveInformation()
    }

    protected fun openTermsAndConditions()
    {
        val ft = fragmentManager.beginTransaction()
        // Removes any earlier dialog with the same tag so that only one is shown. Adding the
        // transaction to the back stack lets Back dismiss the dialog.
        val prev = fragmentManager.findFragmentByTag(ActConfirmAddBalance.TAG_DIALOG_TERMS_AND_CONDITIONS)
        if (prev != null)
        {
            ft.remove(prev)
        }

        ft.addToBackStack(null)
        val df = DgTermsAndConditions.newInstance(2)
        df.show(ft, ActConfirmAddBalance.TAG_DIALOG_TERMS_AND_CONDITIONS)
    }

    protected abstract fun retrieveInformation()
    abstract fun confirm()

    protected fun preparePayProviderData()
    {
        // Missing user info falls back to an empty object, which makes both name fields empty
        // strings further down.
        val user = try
        {
            User.getUserInfo(this)?.obj() ?: throw Exception()
        }
        catch (ex: Exception)
        {
            JSONObject()
        }

        this.paymentProviderData = JSONObject()

        val paymentMethod = try
        {
            // The cast throws when the sale or the property is null, or when the property is not a
            // JSONObject. Each of these falls back to an empty object.
            sale?.getProperty("paymentMethod") as JSONObject
        }
        catch (ex: Exception)
        {
            JSONObject()
        }

        val paymentItem = try
        {
            sale?.getProperty("paymentItem") as JSONObject
        }
        catch (ex: Exception)
        {
            JSONObject()
        }

        // optInt returns 0 for a missing key. So when payment_source_id equals
        // PAYMENT_METHOD_CARD, four card keys are added. Otherwise paymentProviderData stays
        // empty.
        val paymentSourceId = paymentMethod.optInt("payment_source_id")
        if (paymentSourceId == PaymentMethod.PAYMENT_METHOD_CARD)
        {
            val cardNumber = try
            {
                paymentItem.getString("card_number")
            }
            catch (ex: Exception)
            {
                getString(R.string.short_not_available)
            }

            // A missing card number is replaced by the short not-available text, and a missing
            // card type by 0.
            paymentProviderData?.put("cardnumberlfd", cardNumber)
            val cardType = try
            {
                paymentItem.getInt("id_card_type")
            }
            catch (ex: Exception)
            {
                0
            }

            paymentProviderData?.put("cardtypeid", cardType)
            // A first or last name that is absent or JSON null becomes an empty string.
            paymentProviderData?.put("customersourcefirstname", if (user.has("firstname") && !user.isNull("firstname")) user.getString("firstname") else "")
            paymentProviderData?.put("customersourcelastname", if (user.has("lastname") && !user.isNull("lastname")) user.getString("lastname") else "")
        }

        // Stored even when no card fields were added.
        sale?.setProperty("pay_provider_data", paymentProviderData !!)
    }

    fun preparePaymentMethodElement()
    {
        // Adds the payment method name, using the not-available text if it is missing.
        val paymentMethod = try
        {
            (sale?.dataValues?.getJSONObject("paymentMethod")?.getString("name") ?: throw Exception())
        }
        catch (ex: Exception)
        {
            getString(R.string.short_not_available)
        }

        elements.put(getString(R.string.payment_method), paymentMethod)
        // The masked card row is added only when the sale data contains a paymentItem.
        if (sale?.dataValues?.has("paymentItem")!!)
        {
            val cardNumber = try
            {
                (sale?.dataValues?.getJSONObject("paymentItem")?.getString("card_number") ?: throw Exception())
            }
            catch (ex: Exception)
            {
                getString(R.string.short_not_available)
            }

            val cardType = try
            {
                (sale?.dataValues?.getJSONObject("paymentItem")?.getString("card_type") ?: throw Exception())
            }
            catch (ex: Exception)
            {
                getString(R.string.short_not_available)
            }

            // Combines the number and the card type into one masked string for display.
            val paymentMethodStr = Utils.maskCard(cardNumber, cardType)
            elements.put(getString(R.string.debit_credit_card), paymentMethodStr)
        }
    }

    fun prepareTotalElement()
    {
        // The total is required. If invoiceInfo.total is missing or formatting fails, totalStr
        // stays null, the screen shows a toast and finishes, and no total row is added.
        var totalStr: String? = null
        try
        {
            totalStr = Utils.formatMoney(sale?.dataValues?.getJSONObject("invoiceInfo")?.getDouble("total") ?: throw NullPointerException())
        }
        catch (ex: Exception) { }

        if (totalStr == null)
        {
            Common.showToast(this, getString(R.string.error_retrieving_invoice_info))
            finish()
            return
        }

        elements.put(getString(R.string.total), totalStr)
    }

    companion object
    {
        val LOG_TAG = ActSaleConfirmation::class.java.canonicalName
        // Key under which callers pass the sale as a JSON string. @JvmField exposes it to Java as
        // a static field.
        @JvmField val EXTRA_SALE = "extra_sale"
    }
}
