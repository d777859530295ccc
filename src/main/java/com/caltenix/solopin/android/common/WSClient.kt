/*
 * Sends JSON requests to the web service with Fuel and exposes the outcome as a Kovenant promise.
 * Building an instance sets Fuel's shared base path and base headers (bearer key and device
 * language), and these apply to every Fuel request in the process. request builds the call for the
 * given verb, sends it, and resolves or rejects the promise created in init with the parsed JSON
 * or an error body.
 */
package com.caltenix.solopin.android.common

import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.android.extension.responseJson
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPatch
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.httpPut
import com.google.gson.Gson
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.BuildConfig
import com.caltenix.solopin.android.R

import java.nio.charset.Charset
import java.util.Random

import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise

import android.content.Context
import org.json.JSONObject

open class WSClient(val ctx: Context, var method: String? = null, var url: String? = null, var parameters: ArrayList<Pair<String, Any?>>? = null) {

    companion object {
        private val LOG_TAG = WSClient::class.java.canonicalName
    }

    private var deferred: Deferred<Json, Json>

    init {
        val app = ctx.applicationContext as App

        FuelManager.instance.basePath = BuildConfig.UDR_WS_HOST

        val language = ctx.resources.configuration.locale.language

        FuelManager.instance.baseHeaders = mapOf(
                "Authorization" to String.format("Bearer %s", BuildConfig.UDR_WS_API_KEY),
                "Accept-Language" to language)

        // There is one deferred per instance, and every request call on the instance returns this
        // same promise.
        deferred = nl.komponents.kovenant.deferred()
        this.parameters = parameters
    }

    private fun logRequest(type: String, status: String, reference: Int, value: String?) {
        Log.d(LOG_TAG, String.format("%s (%s) (%d) -> %s", type, status, reference, value))
    }

    /**
     * Writes parameters as a JSON object body. For example, [("a",1),("b",null)] becomes {"a":1}
     * because JSONObject.put with a null value drops the key. With null parameters the request is
     * returned with no body and no Content-Type.
     */
    private fun prepareRequestWithBodyJson(request: Request, parameters: List<Pair<String, Any?>>?): Request {
        val jsonBody = JSONObject()

        if (parameters == null) {
            return request
        }

        for (i in parameters.indices) {
            jsonBody.put(parameters[i].first, parameters[i].second)
        }

        request.body(jsonBody.toString(), Charset.forName("utf-8"))
        request.header(Pair("Content-Type", "application/json"))

        return request
    }

    fun request(method: String?, url: String?, parameters: java.util.ArrayList<Pair<String, Any?>>?, headers: Map<String, String>? = HashMap<String, String>()): Promise<Json, Json> {
        var request: Request? = null
        // A random tag in 0..9999 that ties this request's log lines together.
        val logReference = Random().nextInt(10000)

        when (method?.toUpperCase()) {
            "PATCH" -> {
                request = prepareRequestWithBodyJson(url!!.httpPatch(), parameters)
            }

            "POST" -> {
                request = prepareRequestWithBodyJson(url!!.httpPost(), parameters)
            }

            "DELETE" -> {
                request = prepareRequestWithBodyJson(url!!.httpDelete(), parameters)
            }

            "PUT" -> {
                request = prepareRequestWithBodyJson(url!!.httpPut(), parameters)
            }

            else -> {
                // GET, and any unrecognised or null verb, sends parameters as a query string. With
                // a null url, request stays null, nothing is sent and the promise is left
                // unsettled.
                request = url?.httpGet(parameters)
            }
        }

        // Extra headers are added on top of the base headers only when some were given.
        if (headers != null && !headers.isEmpty() && request != null) {
            request.header(headers)
        }

        // Only method and url are logged, the request itself carries the Authorization header
        logRequest("Request", "Pending", logReference, "$method $url")

        request?.responseJson { _, response, result ->
            val (json, err) = result

            logRequest("Request", "WithoutStatus", logReference, Gson().toJson(json?.content))

            if (err != null) {
                logRequest("Response", "Error", logReference, err.message)

                var strError: String? = null

                // Reads the raw error body. If that throws, strError stays null and the resource
                // message below is used instead.
                try {
                    strError = String(response.data)
                } catch (e: Exception) {}

                var objError: Json? = null

                if (strError != null) {
                    objError = Json(strError)
                }

                // Fallback error body when the response could not be read
                if (objError == null) {
                    objError = Json(String.format("{\"msg\":\"%s\"}", ctx.getString(R.string.error_ws_unknown)))
                }

                deferred.reject(objError)
            } else {
                logRequest("Response", "Success", logReference, Gson().toJson(json?.content ?: null))

                // On success, json is taken as non-null and passed to the promise's success side.
                deferred.resolve(json!!)
            }
        }

        return deferred.promise
    }

}
