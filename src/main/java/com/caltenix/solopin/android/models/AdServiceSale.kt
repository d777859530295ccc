/*
 * An ad service sale type that extends Sale and defines TYPE, an enum that ties top-up and bill
 * payment to numeric ids.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class AdServiceSale(ctx: Context, dataValues: JSONObject): Sale(ctx, dataValues) {

    /**
     * The id values 1 and 2 are read through the id property, while Kotlin's ordinal would give 0
     * and 1, so use id where the numbers matter.
     */
    enum class TYPE(val id: Int) {
        TOP_UP(1),
        BILL_PAYMENT(2)
    }

    override fun buy(): Promise<Sale, Json> {
        val deferred = deferred<Sale, Json>()



        return deferred.promise
    }

    override fun calculate(): Promise<Sale, Json> {
        val deferred = deferred<Sale, Json>()


        return deferred.promise
    }

    override fun retrieveTransaction(ctx: Context, status: Int?): Promise<MutableList<Transaction>, Json> {
        val deferred = deferred<MutableList<Transaction>, Json>()


        return deferred.promise
    }

}
