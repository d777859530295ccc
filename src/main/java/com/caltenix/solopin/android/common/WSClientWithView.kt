/*
 * Wraps a WSClient request with loading, success, error and completion callbacks and with session
 * renewal. requestWithView adds the stored session token and the device language as headers, then
 * sends the request. On failure it reads a "code" field from the error body. If that code matches
 * the configured session-expired code, generateSession logs in again with the saved login token,
 * and the request is repeated once through a new instance flagged isRetry. If the re-login fails,
 * an alert sends the user to the splash screen with the history cleared. ctx must be an Activity,
 * since it is cast to one in several places.
 */
package com.caltenix.solopin.android.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.github.kittinunf.fuel.android.core.Json
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.BuildConfig
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.act.general.ActSplash
import com.caltenix.solopin.android.models.User
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class WSClientWithView(ctx: Context, method: String?, url: String?,
                            parameters: ArrayList<Pair<String,Any?>>? = null,
                            private val headers: HashMap<String, String> = HashMap(),
                            val requireSession: Boolean = true)
    : WSClient(ctx, method, url, parameters){

    /** Set on the one repeat after a new session, which is not repeated again. */
    private var isRetry = false

    /**
     * Resolves only when both the login with the saved login token and the following user-info
     * refresh succeed. It rejects with null when no login token is stored, or with the failing
     * call's error otherwise; requestWithView uses that difference to choose the alert text.
     */
    private fun generateSession(errResponse: Json): Promise<Any?, Any?> {
        val deferred = deferred<Any?, Any?>()
        val loginToken = User.getLoginToken(ctx as Activity)
        if(loginToken == null) {
            deferred.reject(null)
        } else {
            val user = User(ctx)
            user.login(loginToken).success {
                User.retrieveUserInfo(ctx).success {
                    deferred.resolve(Json("{}"))
                }.fail {
                    deferred.reject(it)
                }
            }.fail {
                deferred.reject(it)
            }
        }
        return deferred.promise
    }

    fun requestWithView(event: WSClientWithViewEvent?): Promise<Json, Json> {
        event?.onLoading()
        val deferred = deferred<Json, Json>()

        // Without a stored session token the header is left unset and the request goes out without
        // it.
        if (requireSession) {
            val sessionToken = User.getSessionToken(ctx as Activity)
            sessionToken?.let {
                headers["xrqt-session"] = it
            }
        }

        // From Android N the configuration holds a locale list and the first entry is the primary
        // one; for en-US the Accept-Language value becomes "en".
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ctx.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            ctx.resources.configuration.locale
        }
        val language = locale.language
        headers["Accept-Language"] = language
        request(method, url, parameters, headers).success {
            event?.onSuccess()
            deferred.resolve(it)
        }.fail {
            // A null or empty error body becomes "{}", and a non-JSON body leaves responseAsJson
            // empty after the caught exception. Either way no "code" is found and the error goes
            // to the plain rejection branch.
            var response = it ?: Json("{}")
            if(response.content.isEmpty()) {
                response = Json("{}")
            }

            var isExpiredToken = false
            var responseAsJson = JSONObject()
            try {
                responseAsJson = response.obj()
            } catch (e: Exception) {
            }

            if(responseAsJson.has("code")) {
                // The code is compared as a string, so the build constant is converted before
                // matching.
                if (responseAsJson.getString("code") == BuildConfig.UDR_WS_CODE_SESSION_EXPIRED.toString()) {
                    isExpiredToken = true
                }
            }

            App.getApplication((ctx as Activity).application)
            // The retried instance has isRetry set, so a second expiry is rejected normally
            // instead of triggering another login.
            if (requireSession && isExpiredToken && !isRetry) {
                generateSession(it!!).success {
                    // The retry reuses this headers map; because requireSession defaults to true,
                    // xrqt-session is replaced by whatever token User.getSessionToken returns
                    // after the login.
                    WSClientWithView(ctx, method, url, parameters, headers).apply { isRetry = true }
                        .requestWithView(event)
                        .success {
                            deferred.resolve(it)
                        }.fail {
                            deferred.reject(it)
                        }
                }.fail {
                    val intentSplash = Intent(ctx, ActSplash::class.java)
                    Common.clearHistoryStack(intentSplash)

                    // A null rejection means no login token was stored, while any non-null error
                    // means the re-login itself failed.
                    var errMsg = ctx.getString(R.string.msg_login_token_deleted)

                    if(it != null) {
                        errMsg = ctx.getString(R.string.msg_error_with_login_token)
                    }

                    // Both alert buttons open the splash screen, so the user starts over either
                    // way.
                    ctx.runOnUiThread {
                        Common.showConfirmationAlert(ctx, object: Common.AlertEvent {
                            override fun onClickPositive() {
                                ctx.startActivity(intentSplash)
                            }

                            override fun onClickNegative() {
                                ctx.startActivity(intentSplash)
                            }

                        }, errMsg, ctx.getString(R.string.ok), "")
                    }
                    deferred.reject(Json("{}"))
                }
            } else {
                event?.onError()
                deferred.reject(response)
            }
        }.always {
            event?.onCompleted()
        }
        return deferred.promise
    }

    /**
     * Passes no-op callbacks, so only the returned promise reports the outcome.
     */
    fun requestWithView(title: String): Promise<Json, Json> {

        Log.i("title", title)

        return requestWithView(object : WSClientWithViewEvent{
            override fun onLoading() {

            }
            override fun onSuccess() {

            }
            override fun onError() {

            }
            override fun onCompleted() {

            }
        })
    }

    companion object {
        /**
         * The message is "msg", or a generic unknown-error string, followed by bullet lines. A
         * res.res_provider message takes precedence; otherwise each entry of the top-level "err"
         * array adds its "msg". For {"msg":"Bad","err":[{"msg":"x"}]} the toast shows "Bad\n-
         * x\n".
         */
        fun showErrorFromWs(ctx: Activity, response: Json) {
            var responseAsObject = JSONObject()
            try {
                responseAsObject = response.obj().getJSONObject("res")
            } catch (e: Exception) {
            }

            var errMsg = ""
            try {
                errMsg += response.obj().getString("msg")
            } catch (e: Exception) {
                errMsg += ctx.getString(R.string.error_ws_unknown)
            }

            var errAry = JSONArray()
            if(responseAsObject.has("res_provider")) {
                val item = JSONObject()
                val message = responseAsObject.getJSONObject("res_provider").getString("message")
                item.put("msg", message)
                errAry.put(item)
            } else {
                try {
                    errAry = response.obj().getJSONArray("err")
                } catch (e:Exception) {
                }
            }
            var errList = ""
            // For an empty array the range 0..-1 is empty, so only the main message is shown.
            for (i in 0..(errAry.length()-1)) {
                errList += "- ${errAry.getJSONObject(i)?.getString("msg")}\n"
            }
            errMsg = "$errMsg\n$errList"
            ctx.runOnUiThread {
                Common.showToast(ctx, errMsg)
            }
        }

        /**
         * onCompleted fires when the first request settles. On the expired-session path onError is
         * not called, and the retry fires onLoading and onCompleted again.
         */
        interface WSClientWithViewEvent {
            fun onLoading()
            fun onSuccess()
            fun onError()
            fun onCompleted()
        }
    }
}
