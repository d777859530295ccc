/*
 * Robolectric tests of the Realm-backed model layer. They cover Cache.retrieveData filling the
 * TopupCarrier and TopupCountry tables, the local call log in Call, and the find methods of these
 * models. server() wraps a fixed JSONArray in a RetrieveDataEvent that counts every load in loads,
 * and clause() limits a refresh to one country_iso2. found() gathers what a DbHelper.ResultEvent
 * receives once the main looper has run.
 */
package com.caltenix.solopin.android.models

import android.os.Looper
import com.caltenix.solopin.android.common.DbHelper
import com.github.kittinunf.fuel.android.core.Json
import io.realm.RealmModel
import io.realm.RealmQuery
import io.realm.RealmResults
import nl.komponents.kovenant.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RealmCacheTest {
    /**
     * This counts onRetrieve calls across all server() stubs in a test, so a call that
     * retrieveData answers from the cache adds nothing.
     */
    private var loads = 0

    private fun rows(vararg rows: Map<String, Any>) = JSONArray(rows.map { JSONObject(it) })

    /**
     * The stub answers with an already succeeded promise, so each retrieveData(...).get() returns
     * without waiting on a network.
     */
    private fun server(json: JSONArray) = object : Cache.RetrieveDataEvent {
        override fun onRetrieve(): Promise<JSONArray, Json> { loads++; return Promise.ofSuccess(json) }
    }

    private fun clause(iso2: String) = object : Cache.PrepareClauseEvent {
        override fun <E : RealmModel> onPrepareClause(query: RealmQuery<E>) = query.equalTo("country_iso2", iso2)
    }

    /**
     * The unchecked cast relies on the caller's T matching the RealmModel class the find call
     * queries.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> found(find: (DbHelper.ResultEvent) -> Unit): List<T> {
        val out = mutableListOf<T>()
        find(object : DbHelper.ResultEvent {
            override fun onError() {}
            // Clearing first keeps only the latest result if onFindResult arrives more than once.
            override fun <E : RealmModel> onFindResult(result: RealmResults<E>) { out.clear(); out.addAll(result as List<T>) }
        })
        // Idling runs pending main-looper callbacks, so out is filled before it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return out
    }

    @Test
    fun retrieveDataSavesAnswersFromCacheWhileFreshAndRefreshesOnlyItsClause() {
        val mx = rows(mapOf("id" to 1, "country_iso2" to "MX", "name" to "a"), mapOf("id" to 2, "country_iso2" to "MX", "name" to "b"))
        Cache.retrieveData(TopupCarrier::class.java, server(mx), true, clause("MX")).get()
        // The second identical MX call finds the cache fresh and answers true without calling
        // onRetrieve.
        assertEquals(true, Cache.retrieveData(TopupCarrier::class.java, server(mx), true, clause("MX")).get())
        // Loading US under its own clause adds carrier 3 while the MX rows stay.
        Cache.retrieveData(TopupCarrier::class.java, server(rows(mapOf("id" to 3, "country_iso2" to "US", "name" to "c"))), true, clause("US")).get()
        // With the third argument false, the MX clause is reloaded even though it is fresh. The
        // single row, id 1 named z, then replaces both MX rows, so carrier 2 is gone.
        Cache.retrieveData(TopupCarrier::class.java, server(rows(mapOf("id" to 1, "country_iso2" to "MX", "name" to "z"))), false, clause("MX")).get()
        // There are three loads: the first MX call, the US call and the forced MX refresh. The
        // cached second MX call adds none.
        assertEquals(3, loads)
        val names = { iso2: String -> found<TopupCarrier> { TopupCarrier.findCarriers(iso2, null, it) }.map { it.name } }
        assertEquals(listOf("z"), names("MX"))
        assertEquals(listOf("c"), names("US"))
    }

    @Test
    fun addCallLogNumbersCallsAndFindCallsListsAnAccountsNewestFirst() {
        val ctx = RuntimeEnvironment.getApplication()
        // Account a has calls at times 1 and 3, and account b has one at time 2 in between.
        val calls = listOf(Call(ctx, "a", "1", Date(1)), Call(ctx, "b", "2", Date(2)), Call(ctx, "a", "3", Date(3)))
        calls.forEach { it.addCallLog() }
        // addCallLog numbers calls from 0 in the order they are saved, across all accounts.
        assertEquals(listOf(0, 1, 2), calls.map { it.id })
        // Only a's calls come back, newest first: destination 3 (time 3) before destination 1
        // (time 1).
        assertEquals(listOf("3", "1"), found<Call> { Call.findCalls("a", it) }.map { it.destination_phone })
    }

    @Test
    fun findCountriesMatchesDigitsOnCodeAndTextOnNameOrIso2InAnyCase() {
        Cache.retrieveData(TopupCountry::class.java, server(rows(
                mapOf("country_iso2" to "GB", "country_code" to 44, "name" to "United Kingdom", "udr_country_id" to 1),
                mapOf("country_iso2" to "US", "country_code" to 1, "name" to "United States", "udr_country_id" to 2),
                mapOf("country_iso2" to "RU", "country_code" to 7, "name" to "Russia", "udr_country_id" to 3)))).get()
        val isos = { q: String -> found<TopupCountry> { TopupCountry.findCountries(q, it) }.map { it.country_iso2 } }
        // An all-digit query is matched on country_code, so 44 finds only GB.
        assertEquals(listOf("GB"), isos("44"))
        // Text is matched on iso2 or name in any case. uS finds US by its iso2 and Russia because
        // its name contains us. Comparing sets leaves the order unchecked.
        assertEquals(setOf("US", "RU"), isos("uS").toSet())
    }
}
