// Stand-in for com.github.kittinunf.fuel.android.core.Json (fuel-android 1.x): not served. A response
// body kept as its text; obj() parses it on each call, so a body that is no JSON object throws only there.
package com.github.kittinunf.fuel.android.core

import org.json.JSONObject

class Json(val content: String) {

    fun obj(): JSONObject = JSONObject(content)
}
