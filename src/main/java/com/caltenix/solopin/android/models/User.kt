/*
 * Wraps the account web calls made through WSClientWithView and keeps the account state in the
 * app's shared preferences. That state is a login token (stored by validateCode), a session key
 * (stored by login) and a Base64-encoded profile (stored by retrieveUserInfo and read by
 * getUserInfo and getUserModelInfo). Most async methods create their own deferred so they can
 * reshape the client's result or store part of it before resolving. The instance methods cast the
 * model's ctx to Activity, so a User built on any other Context fails in those calls.
 */
package com.caltenix.solopin.android.models

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.common.WSClientWithView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class User(ctx: Context, dataValues: JSONObject? = null) : Model(ctx, dataValues) {
    /**
     * Works only on local state: it removes the login token and overwrites the stored user info
     * with an empty object. The session token is left in place. Any exception, such as ctx not
     * being an Activity, turns into a rejection with null.
     */
    fun closeAccount(): Promise<Any?, Any?> {
        val d = deferred<Any?, Any?>()

        try {
            getApp()?.removePreference(PREF_LOGIN_TOKEN)
            saveUserInfo(ctx as Activity, JSONObject())

            d.resolve(null)
        } catch (ex: Exception) {
            d.reject(null)
        }

        return d.promise
    }

    /**
     * Sends this instance's four properties with PUT and resolves with this same User rather than
     * with the server's reply. It uses the ctx parameter, not the model's context.
     */
    fun editAccount(ctx: Context): Promise<User, Json?> {
        val d = deferred<User, Json?>()
        val wsClient = WSClientWithView(ctx, "PUT", "/user", arrayListOf(
                "firstname" to this.getProperty("firstname"),
                "lastname" to this.getProperty("lastname"),
                "email" to this.getProperty("email"),
                "timezone_id" to this.getProperty("timezone_id")
        ))

        wsClient.requestWithView(ctx.getString(R.string.edit_account))
                .success { d.resolve(this) }
                .fail { d.reject(it) }

        return d.promise
    }

    fun login(token: String, setSession: Boolean = true): Promise<Json?, Json?> {
        val d = deferred<Json?, Json?>()
        val wsClient = WSClientWithView(ctx as Activity, "POST", "/login/token", arrayListOf("token" to token), hashMapOf<String, String>(), false)

        wsClient.requestWithView((ctx as Activity).getString(R.string.login))
                .success {
                    // getJSONObject and getString throw when res or session_key is missing, and
                    // this happens inside the success callback. When setSession is true the reply
                    // must therefore carry res.session_key.
                    val sessionKey = it?.obj()?.getJSONObject("res")?.getString("session_key")

                    if (setSession)
                        getApp()?.editPreference(User.PREF_SESSION_TOKEN, sessionKey!!)
                    d.resolve(it)
                }
                .fail { d.reject(it) }

        return d.promise
    }

    /**
     * Only the session key is dropped, so getLoginToken and getUserInfo still return their stored
     * values afterwards.
     */
    fun logout() {
        getApp()?.removePreference(PREF_SESSION_TOKEN)
    }

    fun register(username: String): Promise<Json?, Json?> {
        // Unlike the other calls, it hands back the client's promise as it is, with no reshaping.
        val wsClient = WSClientWithView(ctx as Activity, "POST", "/user/register", arrayListOf("account_number" to username), hashMapOf<String, String>(), false)

        return wsClient.requestWithView((ctx as Activity).getString(R.string.register))
    }

    fun validateCode(token: String, code: String, setSession: Boolean = true): Promise<Json?, Json> {
        val d = deferred<Json?, Json>()
        val wsClient = WSClientWithView(ctx as Activity, "POST", "/user/code/verify", arrayListOf(
                "token" to token,
                "code" to code
        ), hashMapOf<String, String>(), false)

        wsClient.requestWithView((ctx as Activity).getString(R.string.validate_code))
                .success {
                    // optJSONObject and optString with a null fallback give null instead of
                    // throwing. A missing res and a missing login_token both end up as a null
                    // loginToken.
                    val loginToken = it?.obj()?.optJSONObject("res")?.optString("login_token", null)

                    if (setSession && loginToken != null)
                        getApp()?.editPreference(User.PREF_LOGIN_TOKEN, loginToken)

                    // A successful reply with no token still rejects, with a {"msg": ...} object
                    // holding the localized unknown-error text. The token is stored only when
                    // setSession is true, but the promise resolves or rejects whatever setSession
                    // is.
                    if( loginToken == null )
                        d.reject(Json(String.format("{\"msg\":\"%s\"}", (ctx as Activity).getString(R.string.error_ws_unknown))))
                    else
                        d.resolve(it)
                }
                .fail { d.reject(it!!) }

        return d.promise
    }

    companion object {
        private val LOG_TAG: String = User::class.java.canonicalName

        const val PREF_LOGIN_TOKEN: String = "pref_login_token"
        const val PREF_SESSION_TOKEN: String = "pref_session_token"
        const val PREF_SESSION_USER_INFO: String = "pref_session_user_info"

        /**
         * Reverses encodeUserInfo. It returns null both when nothing is stored and when the Base64
         * or JSON fails to parse, and it logs the parse case.
         */
        private fun decodeUserInfo(userInfo: String?): Json? {
            if (userInfo == null)
                return null

            try {
                val decodedUserInfo = Base64.decode(userInfo, Base64.DEFAULT)
                val decodedResult = decodedUserInfo.toString(Charsets.UTF_8)

                return Json(decodedResult)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "error parsing the user info", e)

                return null
            }
        }

        /**
         * Anything that is not a JSON object is stored as the text "null". That text later decodes
         * to a Json whose obj() fails, so getUserModelInfo returns null for it.
         */
        private fun encodeUserInfo(userInfo: Json?): String {
            var objUserInfo: JSONObject? = null

            if (userInfo != null) {
                try {
                    objUserInfo = userInfo.obj()
                } catch (e: Exception) {
                    // not a JSON object, encoded as "null"
                }
            }

            return Base64.encodeToString(objUserInfo.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        }

        internal fun saveUserInfo(ctx: Activity, userInfo: JSONObject) {
            val sharedPref = App.getApplication(ctx.application).preferences
            val editor = sharedPref.edit()

            // The object goes through a string round-trip into Json so it can share encodeUserInfo
            // with the decode path. apply() writes in the background, so the stored value may not
            // be on disk yet when this returns.
            editor.putString(User.PREF_SESSION_USER_INFO, encodeUserInfo(Json(userInfo.toString())))
            editor.apply()
        }

        fun getLoginToken(ctx: Activity): String? {
            val sharedPref = App.getApplication(ctx.application).preferences

            return sharedPref.getString(User.PREF_LOGIN_TOKEN, null)
        }

        fun getSessionToken(ctx: Activity): String? {
            val sharedPref = App.getApplication(ctx.application).preferences
            
            return sharedPref.getString(User.PREF_SESSION_TOKEN, null)
        }

        fun getUserInfo(ctx: Activity): Json? {
            val sharedPref = App.getApplication(ctx.application).preferences
            val userInfo = sharedPref.getString(User.PREF_SESSION_USER_INFO, null)

            try {
                return decodeUserInfo(userInfo)
            } catch (ex: Exception) {
                Log.e(LOG_TAG, "error in \"getUserInfo\" method", ex)
                return null
            }
        }

        /**
         * Returns null in two cases: when nothing decodable is stored, and when the stored value
         * is not an object. That second case covers the "{}" written by closeAccount only if
         * User's constructor throws on it.
         */
        fun getUserModelInfo(ctx: Activity): User? {
            val userInfo = getUserInfo(ctx) ?: return null

            try {
                return User(ctx, userInfo.obj())
            } catch (ex: Exception) {
                // stored user info is not a JSON object
            }

            return null
        }

        fun isProfileNeedUpdate(ctx: Activity): Promise<Boolean, Json> {
            val d = deferred<Boolean, Json>()
            val wsClient = WSClientWithView(ctx, "GET", "/profile/need_update")

            wsClient.requestWithView(ctx.getString(R.string.loading))
                    .success {
                        // A missing res, a missing need_update or a wrong type all fall back to
                        // false, so only an explicit true reports that an update is needed.
                        var needUpdate = false

                        try {
                            val resObj = it?.obj()?.getJSONObject("res") ?: throw NullPointerException()

                            needUpdate = resObj.getBoolean("need_update")
                        } catch (e: Exception) {
                            // needUpdate stays false
                        }

                        d.resolve(needUpdate)
                    }
                    .fail { d.reject(it!!) }


            return d.promise
        }

        /**
         * Fire-and-forget: the promise is dropped, so neither success nor failure reaches the
         * caller.
         */
        fun pingProfile(ctx: Activity) {
            val wsClient = WSClientWithView(ctx, "GET", "/profile/ping")

            wsClient.requestWithView(ctx.getString(R.string.loading))
        }

        fun retrieveTimezone(ctx: Context): Promise<List<TimeZone>, Json?> {
            val d = deferred<List<TimeZone>, Json?>()
            val wsClient = WSClientWithView(ctx, "GET", "/user/timezone", arrayListOf())

            wsClient.requestWithView(ctx.getString(R.string.timezone))
                    .success {
                        // If res is missing or is not an array, the result is an empty array. With
                        // length 0 the range 0..-1 is empty and the call resolves with an empty
                        // list. Each element must be an object, or getJSONObject throws inside the
                        // callback.
                        val timezonesArr = try { it!!.obj().getJSONArray("res") } catch (ex: Exception) { JSONArray() }
                        val timezonesLen = timezonesArr.length()
                        val timezones = ArrayList<TimeZone>()

                        for (i in 0..timezonesLen - 1)
                            timezones.add(TimeZone(ctx, timezonesArr.getJSONObject(i)))

                        d.resolve(timezones)
                    }
                    .fail { d.reject(it) }

            return d.promise
        }

        fun retrieveUserInfo(ctx: Activity): Promise<Json, Json> {
            val d = deferred<Json, Json>()
            // Differs from the login, register and validateCode calls only in the final argument,
            // true instead of false.
            val wsClient = WSClientWithView(ctx, "GET", "/profile", arrayListOf(), hashMapOf<String, String>(), true)
            
            wsClient.requestWithView(ctx.getString(R.string.user_info))
                    .success {
                        var userInfo: JSONObject? = null

                        try {
                            userInfo = it?.obj()?.getJSONObject("res")
                        } catch (e: Exception) {
                            // missing or invalid "res", rejected below
                        }

                        // A reply without an object under res rejects with the whole reply and
                        // stores nothing.
                        if (userInfo == null) {
                            d.reject(it!!)
                            return@success
                        }

                        // Only the res object is persisted, but the promise resolves with the full
                        // reply.
                        User.saveUserInfo(ctx, userInfo)
                        d.resolve(it!!)
                    }
                    .fail { d.reject(it!!) }

            return d.promise
        }
    }
}
