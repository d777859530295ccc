/*
 * Persists call-log entries in Realm and wraps the call-related web requests. An entry is built
 * from an account number, destination and date, then addCallLog gives it the next id and inserts
 * it inside a DbHelper transaction. The companion reads entries back newest first, either
 * asynchronously through findCalls or synchronously in getLastLog. phoneRate, callOriginInfo and
 * requestCallToken each send a GET with a phone_number parameter through WSClientWithView and
 * return its promise, and registerCallLog uses the stored user's username as the account number.
 */
package com.caltenix.solopin.android.models

import android.app.Activity
import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.common.WSClientWithView
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import java.io.Serializable
import java.util.Date
import nl.komponents.kovenant.Promise

open class Call() : RealmObject(), Incrementable, Serializable {
    /**
     * Setters are private, so only the constructors and nextId write these persisted fields.
     */
    @PrimaryKey @RealmField(name = "id") var id: Int?= null
        private set
    @RealmField(name = "account_number") var account_number: String?= null
        private set
    @RealmField(name = "destination_phone") var destination_phone: String?= null
        private set
    @RealmField(name = "date") var date: Date?= null
        private set
    @RealmField(name = "name") var name: String? = null
        private set

    @Ignore private lateinit var ctx: Context

    constructor(ctx: Context) : this() {
        this.ctx = ctx
    }

    constructor(ctx: Context, account_number: String,
                destination_phone: String, date: Date,
                name: String? = null):
            this() {
        this.ctx = ctx
        this.account_number = account_number
        this.destination_phone = destination_phone
        this.date = date
        this.name = name
    }

    fun addCallLog() {

        // The id is assigned and the row inserted within one transaction, so the maximum read by
        // nextId cannot change before the insert.
        DbHelper.executeTransaction(object: DbHelper.TransactionEvent {
            override fun onExecute(instance: Realm) {
                // Must run before insert, because the primary key is still null until nextId sets
                // it; with stored ids 0 to 4, this entry gets 5.
                nextId(instance!!)
                instance.insert(this@Call)
            }
        })
    }

    fun removeCall() {
        DbHelper.executeTransaction(object: DbHelper.TransactionEvent {
            override fun onExecute(instance: Realm) {
                // Deletes the managed row itself, so it only works on an instance obtained from a
                // Realm query, not on one built with a constructor.
                this@Call.deleteFromRealm()
            }
        })
    }

    // First stored call gets id 0, later ones the current maximum plus one
    override fun nextId(instance: Realm) {
        val maxId: Number? = instance.where(Call::class.java).max("id")
        id = if (maxId == null) 0 else maxId.toInt() + 1
    }

    companion object {

        private val LOG_TAG = Call::class.java.canonicalName

        fun findCalls(account_number: String? = null,
                      event: DbHelper.ResultEvent? = null) {

            DbHelper.executeQuery(object : DbHelper.QueryEvent {
                override fun <E : RealmModel> onPrepareQuery(instance: Realm, query: RealmQuery<E>): RealmQuery<E> {
                    // With a null account number no filter is added and calls for every account
                    // are returned.
                    account_number?.let { query.equalTo("account_number", it) }
                    query.sort("date", io.realm.Sort.DESCENDING)
                    return query
                }

                override fun <E : RealmModel> onResult(result: RealmResults<E>) {
                    // The event is optional; without one the query still runs but its results are
                    // dropped.
                    event?.onFindResult(result)
                }
            }, Call::class.java)
        }

        fun getLastLog(ctx: Activity): String? {
            val userModel = User.getUserModelInfo(ctx)

            var logPhone: String? = null

            if (userModel != null) {

                // Read synchronously, newest first, so the first row is the latest call.
                logPhone = DbHelper.dbInstance.where(Call::class.java).equalTo("account_number", userModel.getStringProperty("username"))
                        .sort("date", io.realm.Sort.DESCENDING).findFirst()?.destination_phone

            }

            // Null when no user is stored or no call matches.
            return logPhone
        }

        fun phoneRate(ctx: Context, phoneNumber: String): Promise<Json, Json> {
            // The context is cast to Activity because the request shows a view while it runs,
            // whose text comes from the string resource passed below.
            val fetchRequest = WSClientWithView(ctx as Activity, "GET", "/call/rate", arrayListOf(Pair("phone_number", phoneNumber)))

            return fetchRequest.requestWithView(ctx.getString(R.string.phone_rate))
        }

        fun callOriginInfo(ctx: Context, phoneNumber: String): Promise<Json, Json> {
            val fetchRequest = WSClientWithView(ctx as Activity,
                    "GET", "/call/origin/info", arrayListOf(Pair("phone_number", phoneNumber)))

            return fetchRequest.requestWithView(ctx.getString(R.string.phone_number))
        }

        fun requestCallToken(ctx: Context, phoneNumber: String): Promise<Json, Json> {
            val fetchRequest = WSClientWithView(ctx as Activity,
                    "GET", "/call/token", arrayListOf(Pair("phone_number", phoneNumber)))

            return fetchRequest.requestWithView(ctx.getString(R.string.requesting_call))
        }

        fun registerCallLog(ctx: Activity, destination_phone: String, name: String? = null) {
            val user = User.getUserModelInfo(ctx)

            // Stamps the entry with the current time and takes the account number from the stored
            // user's username, which the cast requires to be a String.
            Call(ctx, user?.getProperty("username") as String, destination_phone, Date(), name).addCallLog()
        }
    }
}
