/*
 * Stores top-up countries in Realm, searches them locally and loads the list from the provider web
 * service. findCountries narrows a DbHelper query either by country code or by name and iso2 text,
 * then passes the results to a ResultEvent. retrieveCountries gives Cache.retrieveData a callback
 * that fetches the list and settles a Kovenant deferred. nationalCountry supplies the fixed
 * country that TopupCarrier compares by country_code.
 */
package com.caltenix.solopin.android.models

import android.content.Context
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.DbHelper
import com.caltenix.solopin.android.common.WSClientWithView
import io.realm.Case
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField
import io.realm.annotations.Required
import java.io.Serializable
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray

open class TopupCountry() : RealmObject(), Serializable {
	@PrimaryKey
	@RealmField(name = "country_iso2")
	var country_iso2: String? = null
		private set
	@RealmField(name = "country_code")
	@Required
	var country_code: Int? = null
		private set
	@RealmField(name = "name")
	@Required
	var name: String? = null
		private set
	@RealmField(name = "udr_country_id")
	@Required
	var udr_country_id: Int? = null

	companion object {
		val LOG_TAG = TopupCountry::class.java.canonicalName!!

		/**
		 * Builds a new unmanaged instance on every access, with udr_country_id left null, so
		 * callers compare its country_code rather than the object.
		 */
		val nationalCountry: TopupCountry
			get() {
				return TopupCountry().apply {
					country_code = 1
					country_iso2 = "US"
					name = "United States"
				}
			}

		fun findCountries(queryString: String? = null, event: DbHelper.ResultEvent? = null) {
			DbHelper.executeQuery(object : DbHelper.QueryEvent {
				override fun <E : RealmModel> onPrepareQuery(instance: Realm, query: RealmQuery<E>): RealmQuery<E> {
					// A null or empty query adds no filter, so every stored country comes back.
					if (!queryString.isNullOrEmpty()) {
						// All-digit input is an exact country_code match, so "52" matches code 52;
						// a number beyond Int range becomes null through toIntOrNull. Other text,
						// such as "us", matches any name or iso2 that contains it, ignoring case.
						if (Regex("^[0-9]+$").matches(queryString)) {
							query.equalTo("country_code", queryString.toIntOrNull())
						} else {
							query
									.contains("name", queryString, Case.INSENSITIVE).or()
									.contains("country_iso2", queryString, Case.INSENSITIVE)
						}
					}
					return query
				}

				override fun <E : RealmModel> onResult(result: RealmResults<E>) {
					event?.onFindResult(result)
				}

			}, TopupCountry::class.java)
		}

		fun retrieveCountries(ctx: Context): Promise<Any?, Json> {
			// No PrepareClauseEvent is passed here, unlike in TopupCarrier.retrieveCarrier.
			return Cache.retrieveData(TopupCountry::class.java, object : Cache.RetrieveDataEvent {
				override fun onRetrieve(): Promise<JSONArray, Json> {
					val deferred = deferred<JSONArray, Json>()
					WSClientWithView(ctx, "GET", "/product/provider/api/topup/countries", arrayListOf()).requestWithView(ctx.getString(R.string.country)).apply {
						success {
							var countries = JSONArray()
							try {
								// A null body or a missing res array leaves the list empty, and
								// the promise still resolves.
								countries = it!!.obj().getJSONArray("res")
							} catch (e: Exception) {
							}
							try {
								deferred.resolve(countries)
							} catch (e: Exception) {
								deferred.reject(Json("{}"))
							}
						}
						// A failed request rejects with an empty JSON object.
						fail {
							deferred.reject(Json("{}"))
						}
					}
					return deferred.promise
				}
			})
		}
	}
}
