package com.caltenix.solopin.android

import android.app.Activity
import android.os.Looper
import com.caltenix.solopin.android.models.User
import com.caltenix.solopin.backend.BackendServer
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import nl.komponents.kovenant.Promise
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/** What the tests share: the server stand-in, waiting for answers, and a signed-in account. */
object TestSupport {
    val backend: BackendServer by lazy { BackendServer.startShared() }

    /** A US number no other test has used, so its account starts fresh. */
    fun newPhone(): String = "1786" + (System.nanoTime() % 10_000_000).toString().padStart(7, '0')

    /** Fuel and Kovenant answer on worker threads: idle the main looper until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun <V> await(promise: Promise<V, *>): V {
        waitFor("a promise") { promise.isDone() }
        return promise.get()
    }

    /** Registers [phone] and confirms it through the app's own models: login token, session and profile are stored. */
    fun signIn(phone: String = newPhone(), host: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()): String {
        backend
        val user = User(host)
        val token = await(user.register(phone))!!.obj().getJSONObject("res").getString("token")
        await(user.validateCode(token, backend.lastCode(phone)))
        await(user.login(User.getLoginToken(host)!!))
        await(User.retrieveUserInfo(host))
        return phone
    }

    /**
     * While [block] runs, calls whose path ends with [path] get [body] with [status] in place of the stand-in's
     * answer (a server that leaves a field out, say); the others reach the stand-in. Gives the number of such calls.
     */
    fun answering(path: String, status: Int, body: String, block: () -> Unit): Int {
        val real = FuelManager.instance.client
        val calls = AtomicInteger()
        FuelManager.instance.client = object : Client {
            override fun executeRequest(request: Request): Response {
                if (!request.url.path.endsWith(path)) return real.executeRequest(request)
                calls.incrementAndGet()
                val bytes = body.toByteArray()
                return Response(request.url, status, body = DefaultBody.from({ bytes.inputStream() }, { bytes.size.toLong() }))
            }
        }
        try {
            block()
        } finally {
            FuelManager.instance.client = real
        }
        return calls.get()
    }
}
