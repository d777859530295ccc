package com.caltenix.solopin.android.models

import android.app.Activity
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.await
import com.caltenix.solopin.android.common.WSClientWithView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun registerValidateLoginAndProfileLeaveTheSessionStored() {
        val phone = TestSupport.signIn(host = host)

        assertNotNull(User.getLoginToken(host))
        assertNotNull(User.getSessionToken(host))
        assertEquals(phone, User.getUserModelInfo(host)!!.getStringProperty("username"))
    }

    @Test
    fun wrongCodeIsRefusedWithTheServersMessage() {
        val backend = TestSupport.backend
        val phone = TestSupport.newPhone()
        val user = User(host)
        val token = await(user.register(phone))!!.obj().getJSONObject("res").getString("token")
        val refused = user.validateCode(token, "000000".takeIf { it != backend.lastCode(phone) } ?: "111111")
        TestSupport.waitFor("the refusal") { refused.isDone() }
        assertTrue(refused.isFailure())

        WSClientWithView.showErrorFromWs(host, refused.getError())
        TestSupport.waitFor("the toast") { ShadowToast.getLatestToast() != null }
        assertEquals(refused.getError().obj().getString("msg"), ShadowToast.getTextOfLatestToast().lines().first())
        assertNull(User.getLoginToken(host))
    }
}
