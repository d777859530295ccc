/*
 * Represents a saved payment card as a Model and talks to the payment provider web service through
 * WSClientWithView. Companion functions fetch cards, countries and states for a provider id, check
 * a card number's type, and map card type ids to drawables. Instance methods post this card's own
 * properties to add it, or send its number and type to delete it. Each network call returns a
 * Kovenant promise that the success callback resolves and the fail callback rejects; most replies
 * are read from res.res_provider.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class PaymentItem(ctx: Context, dataValues: JSONObject) : Model(ctx, dataValues) {
    companion object {
        val LOG_TAG = PaymentItem::class.java.canonicalName
        /**
         * Shared cache of card type id to drawable resource, filled on the first lookup rather
         * than at class load.
         */
        private val drawableCards = HashMap<Int, Int>()
        fun getDrawableCard(ctx: Context, cardType: Int?): Int? {
            if (cardType == null)
                return null

            // Filling only when empty adds the four entries once per process; ctx is not needed
            // for the lookup.
            if (drawableCards.isEmpty()) {
                drawableCards.put(1, R.drawable.ic_card_type_visa)
                drawableCards.put(2, R.drawable.ic_card_type_mastercard)
                drawableCards.put(3, R.drawable.ic_card_type_amex)
                drawableCards.put(4, R.drawable.ic_card_type_dinersclub)
            }

            // Ids outside 1 to 4 give null, so cardType 5 gets no drawable rather than a default
            // one.
            return if (drawableCards.containsKey(cardType))
                drawableCards[cardType]
            else
                null
        }

        /**
         * Returns the live map, not a copy, and it stays empty until getDrawableCard has run at
         * least once.
         */
        fun getDrawableCards() = drawableCards

        /**
         * Resolves with the cards in res.res_provider.data only when the reply has approved equal
         * to 1; any other reply rejects.
         */
        fun retrieveCards(ctx: Context, paymentProvider: Int): Promise<List<PaymentItem>, Json> {
            val deferred = deferred<List<PaymentItem>, Json>()
            WSClientWithView(ctx, "GET", String.format("payment/provider/api/%d/GetCustomerCreditCards/", paymentProvider),
                    arrayListOf(),
                    hashMapOf("xrqt-provider-response-result-name" to "GetCustomerCreditCardsResult"),
                    true)
                    .requestWithView(ctx.getString(R.string.retrieving_cards))
                    .success {
                        // A missing key or a non-object reply becomes null here, which leads to a
                        // rejection with an empty JSON object.
                        val res = try {
                            it?.obj()?.getJSONObject("res")?.getJSONObject("res_provider")
                        } catch (e: Exception) {
                            null
                        }
                        if (res == null) {
                            deferred.reject(Json("{}"))
                            return@success
                        }
                        if (res.has("approved") && res.getInt("approved") == 1) {
                            // A missing data array counts as zero cards, so an approved reply
                            // without data resolves with an empty list.
                            val data = try {
                                res.getJSONArray("data")
                            } catch (ex: Exception) {
                                JSONArray()
                            }
                            // len is the last index, not the count; for an empty array it is -1,
                            // and the range 0..-1 runs no iterations.
                            val len = data.length() - 1
                            val listPaymentItems = ArrayList<PaymentItem>()
                            for (i in 0..len) {
                                // A malformed entry is logged and skipped, so one bad card does
                                // not fail the whole list.
                                try {
                                    listPaymentItems.add(PaymentItem(ctx, data.getJSONObject(i)))
                                } catch (error: Exception) {
                                    Log.e(LOG_TAG, "error iterating the customer card", error)
                                }

                            }
                            deferred.resolve(listPaymentItems)
                        } else {
                            deferred.reject(Json("{'msg':'error from card service'}"))
                        }
                    }
                    .fail { deferred.reject(it!!) }
            return deferred.promise
        }

        /**
         * Unlike retrieveCards there is no approved check, and a reply that cannot be parsed
         * resolves with an empty list instead of rejecting.
         */
        fun retrieveCountry(ctx: Context, paymentProvider: Int): Promise<List<Country>, Json?> {
            val deferred = deferred<List<Country>, Json?>()
            WSClientWithView(ctx, "GET", String.format("payment/provider/api/%d/GetAllCountries", paymentProvider),
                    arrayListOf(),
                    hashMapOf("xrqt-provider-response-result-name" to "GetAllCountriesResult"))
                    .requestWithView(ctx.getString(R.string.state))
                    .success {
                        val data: JSONArray = try {
                            it?.obj()?.getJSONObject("res")?.getJSONObject("res_provider")?.getJSONArray("data") ?: throw Exception()
                        } catch (e: Exception) {
                            JSONArray()
                        }
                        val len = data.length()
                        val countries = ArrayList<Country>()
                        // The range 0..len - 1 runs len times; with three countries it visits
                        // indices 0, 1 and 2.
                        for (i in 0..len - 1) countries.add(Country(ctx, data.getJSONObject(i)))
                        deferred.resolve(countries)
                    }
                    .fail { deferred.reject(it) }
            return deferred.promise
        }

        /**
         * Resolves with the whole res object, or with an empty object when res is missing, so
         * callers must check the fields they need.
         */
        fun verifyCardType(ctx: Context, cardnumber: String, paymentProvider: Int): Promise<JSONObject, Json?> {
            val deferred = deferred<JSONObject, Json?>()
            WSClientWithView(ctx, "GET", "payment/provider/card/verify",
                    arrayListOf<Pair<String, Any?>>("card_number" to cardnumber))
                    .requestWithView(ctx.getString(R.string.verify_card_type))
                    .success {
                        val res = try {
                            it!!.obj()!!.getJSONObject("res") ?: throw Exception()
                        } catch (e: Exception) {
                            JSONObject()
                        }
                        deferred.resolve(res)
                    }
                    .fail {
                        // On failure the err array is read from the reply; if it has entries, the
                        // first entry's msg is copied to a top-level msg field before rejecting,
                        // so callers can read a single message.
                        val err = try {
                            it!!.obj()!!.getJSONArray("err") ?: throw Exception()
                        } catch (e: Exception) {
                            JSONArray()
                        }
                        if (err.length() > 0 && it != null) {
                            it.obj()?.put("msg", err.getJSONObject(0).getString("msg"))
                        }
                        deferred.reject(it)
                    }
            return deferred.promise
        }


        /**
         * countryCode is put into the query string as given; as with countries, an unreadable
         * reply resolves with an empty list.
         */
        fun retrieveState(ctx: Context, paymentProvider: Int, countryCode: String): Promise<List<State>, Json?> {
            val deferred = deferred<List<State>, Json?>()
            WSClientWithView(ctx, "GET", String.format("payment/provider/api/%d/GetAllStates?countrycode=%s", paymentProvider, countryCode),
                    arrayListOf(),
                    hashMapOf("xrqt-provider-response-result-name" to "GetAllStatesResult"))
                    .requestWithView(ctx.getString(R.string.state))
                    .success {
                        val data: JSONArray = try {
                            it?.obj()?.getJSONObject("res")?.getJSONObject("res_provider")?.getJSONArray("data") ?: throw Exception()
                        } catch (e: Exception) {
                            JSONArray()
                        }

                        val len = data.length()
                        val states = ArrayList<State>()
                        for (i in 0..len - 1) states.add(State(ctx, data.getJSONObject(i)))
                        deferred.resolve(states)
                    }
                    .fail { deferred.reject(it) }
            return deferred.promise
        }

    }

    /**
     * Every property is cast to its expected type, cardtypeid to Int and the rest to String, so a
     * missing or differently typed value throws before any request is sent.
     */
    fun addPaymentItem(paymentProvider: Int): Promise<PaymentItem, Json?> {
        val deferred = deferred<PaymentItem, Json?>()
        WSClientWithView(ctx!!, "POST", "payment/provider/card",
                arrayListOf(
                        Pair("cardfullnumber", getProperty("cardfullnumber") as String),
                        Pair("cardtypeid", getProperty("cardtypeid") as Int),
                        Pair("cardexpirationmonth", getProperty("cardexpirationmonth") as String),
                        Pair("cardexpirationyear", getProperty("cardexpirationyear") as String),
                        Pair("cardcvvcode", getProperty("cardcvvcode") as String),
                        Pair("billingaddress", getProperty("billingaddress") as String),
                        Pair("billingcity", getProperty("billingcity") as String),
                        Pair("billingcountrycode", getProperty("billingcountrycode") as String),
                        Pair("billingfirstname", getProperty("billingfirstname") as String),
                        Pair("billinglastname", getProperty("billinglastname") as String),
                        Pair("billingphone", getProperty("billingphone") as String),
                        Pair("billingstatecode", getProperty("billingstatecode") as String),
                        Pair("billingzip", getProperty("billingzip") as String)))
                .requestWithView(ctx!!.getString(R.string.add_card))
                .success {
                    // Resolves with this same item rather than with anything from the reply, so
                    // the reply body is not used.
                    deferred.resolve(this)
                }
                .fail { deferred.reject(it) }
        return deferred.promise
    }

    fun deletePaymentItem(paymentProvider: Int): Promise<Json?, Json?> {
        val deferred = deferred<Json?, Json?>()
        // Starts as an empty string; if card_number is absent, getString throws and the value
        // stays empty, while a null dataValues makes it null.
        var cardnumber: String? = ""
        try {
            cardnumber = dataValues?.getString("card_number")
        } catch (e: Exception) {
        }

        // A missing id_card_type becomes an empty string, and both values are sent to the service
        // even when empty.
        var cardtypeId: String? = null
        try {
            cardtypeId = dataValues?.getString("id_card_type")
        } catch (e: Exception) {
            cardtypeId = ""
        }

        // The header asks the service to include the username in the provider call; the trailing
        // true matches the flag passed in retrieveCards.
        WSClientWithView(ctx!!, "POST", String.format("payment/provider/api/%d/DeletePaymentProfile", paymentProvider),
                arrayListOf(
                        Pair("cardnumberlfd", cardnumber),
                        Pair("cardtypeid", cardtypeId)),
                hashMapOf("xrqt-provider-response-include-username" to "true"),
                true)
                .requestWithView(ctx!!.getString(R.string.delete_card))
                .success {
                    // Resolves with the raw reply, leaving its interpretation to the caller.
                    deferred.resolve(it)
                }
                .fail { deferred.reject(it) }
        return deferred.promise
    }

}
