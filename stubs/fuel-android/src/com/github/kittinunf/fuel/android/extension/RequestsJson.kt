// Stand-in for com.github.kittinunf.fuel.android.extension.responseJson (fuel-android 1.x): not served.
// Hands on to the served Fuel core: the response body as text, wrapped in a Json.
package com.github.kittinunf.fuel.android.extension

import com.github.kittinunf.fuel.android.core.Json
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.map

fun Request.responseJson(handler: (Request, Response, Result<Json, FuelError>) -> Unit) =
        responseString { request, response, result -> handler(request, response, result.map { Json(it) }) }
