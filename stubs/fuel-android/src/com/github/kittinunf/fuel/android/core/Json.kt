// Stand-in for com.github.kittinunf.fuel.android.core.Json (fuel-android 1.x): not served. A response
// body kept as its text; obj() parses it once, on the first call (so a body that is no JSON object throws
// only there), and hands out that same object, so a caller's change to it stays (PaymentItem.verifyCardType).
package com.github.kittinunf.fuel.android.core

import org.json.JSONObject

class Json(val content: String) {
    private val parsed by lazy { JSONObject(content) }

    fun obj(): JSONObject = parsed
}
