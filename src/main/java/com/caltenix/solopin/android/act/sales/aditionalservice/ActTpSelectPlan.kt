/*
 * Lists the amounts that can be chosen for a sale and passes the chosen one on to confirmation.
 * onCreate parses the sale JSON from the intent, resolves the product from its "type" and wires
 * list taps. loadData then reads the country, carrier and payment ids from the sale, and
 * retrieveAmounts fetches the matching ProductAmount entries into lv_product. productPlans keeps
 * the fetched list, so a tap at position i maps to the entry the adapter shows. A missing id or a
 * failed fetch shows the list error, and retryButton runs loadData again.
 */
package com.caltenix.solopin.android.act.sales.aditionalservice

import android.content.Intent
import android.os.Bundle
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.ActivityListSelect
import com.caltenix.solopin.android.common.Common
import com.caltenix.solopin.android.models.AdServiceSale
import com.caltenix.solopin.android.models.Product
import com.caltenix.solopin.android.models.ProductAmount
import com.caltenix.solopin.android.adp.ProductListAdapter
import kotlinx.android.synthetic.main.activity_tp_select_plan.*
import org.json.JSONObject

class ActTpSelectPlan : ActivityListSelect() {

    companion object {
        val LOG_TAG = ActTpSelectPlan::class.java.canonicalName!!
        val EXTRA_SALE = "extra_sale"
    }

    private var sale: AdServiceSale? = null
    private var product = Product.PRODUCT.TOPUP
    var productPlans: List<ProductAmount>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        showBarTitle = false
        setContentView(R.layout.activity_tp_select_plan)
        super.onCreate(savedInstanceState)
        showActionBarSubtitle(R.string.select_amount)

        // A missing or malformed extra is caught here and becomes null, which closes the screen
        // with a toast.
        val saleJson = try {
            JSONObject(intent.getStringExtra(EXTRA_SALE))
        } catch (e: Exception) {
            null
        }

        if (saleJson == null) {
            Common.showToast(this, getString(R.string.sale_not_found))
            finish()
            return
        }
        sale = AdServiceSale(this, saleJson)
        // Keep the current product when "type" is missing or matches no known product
        product = try {
            saleJson.getInt("type")
        } catch (e: Exception) {
            product
        }.let { productId ->

            Product.PRODUCT.values().find {
                // The try yields either the Int from JSON or the fallback enum, so the is Int
                // check is needed; the fallback never matches, find returns null and the elvis
                // keeps product.
                productId is Int && it.id == productId
            }
        } ?: product

        lv_product?.setOnItemClickListener { _, _, i, _ ->
            sale?.setProperty("productPlan", productPlans?.get(i)?.dataValues as Any)
            startActivity(Intent(this, ActConfirmAdditionalService::class.java).apply {
                putExtra(ActConfirmAdditionalService.EXTRA_SALE, sale?.dataValues.toString())
            })
        }
        loadData()
    }

    private fun loadData() {
        if (sale == null) {
            showListError(getString(R.string.sale_not_found))
            return
        }
        val countryId = try {
            // Only LOCAL_TOPUP reads country_code; every other product reads udr_country_id from
            // the same country object.
            if (product.id == Product.PRODUCT.LOCAL_TOPUP.id)
                (sale?.getProperty("country") as org.json.JSONObject).getInt("country_code")
            else
                (sale?.getProperty("country") as org.json.JSONObject).getInt("udr_country_id")
        } catch (e: Exception) {
            // A missing property, a non-JSONObject value or a missing key all end here as null.
            null
        }

        val carrierId = try {
            (sale?.getProperty("carrier") as JSONObject).getInt("id")
        } catch (e: Exception) {
            null
        }

        val paymentProviderId = try {
            (sale?.getProperty("paymentMethod") as JSONObject).getInt("payment_source_id")
        } catch (e: Exception) {
            null
        }

        // Any null id stops here, before a request is made.
        if (countryId == null || carrierId == null || paymentProviderId == null) {
            showListError(getString(R.string.sale_not_found))
            return
        }

        retrieveAmounts(countryId, carrierId, paymentProviderId)
    }

    private fun retrieveAmounts(countryId: Int, carrierId: Int, paymentProvider: Int?) {
        if (paymentProvider == null) {
            showListError(getString(R.string.sale_not_found))
            return
        }

        showLoading(lv_product)

        // The country and carrier ids go as named filter pairs alongside product id and payment
        // provider.
        ProductAmount.retrieveProductAmount(
            this,
            product.id,
            paymentProvider,
            arrayListOf(
                "provider_country_id" to countryId,
                "provider_carrier_id" to carrierId
            )
        ).success {
            productPlans = it
            val listAdapter = ProductListAdapter(
                this,
                it,
                carrierId
            )
            // Views are only touched inside runOnUiThread from these callbacks.
            runOnUiThread {
                lv_product.apply {
                    adapter = listAdapter
                    showList(this, listAdapter.count)
                }
            }

        }.fail {
            runOnUiThread {
                showListError(getString(R.string.products_not_found))
            }
        }
    }

    /**
     * Retry repeats the whole id extraction, not just the request.
     */
    override fun retryButton() {
        loadData()
    }


}
