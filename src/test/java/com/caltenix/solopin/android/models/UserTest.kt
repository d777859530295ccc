/*
 * Checks that TestSupport.signIn, run against a bare host Activity, stores a login token, a
 * session token and a user model whose username equals the phone number that signIn returns.
 */
package com.caltenix.solopin.android.models

import android.app.Activity
import com.caltenix.solopin.android.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserTest {
    /**
     * This plain Activity serves only as the Context for the User calls.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun registerValidateLoginAndProfileLeaveTheSessionStored() {
        val phone = TestSupport.signIn(host = host)

        assertNotNull(User.getLoginToken(host))
        assertNotNull(User.getSessionToken(host))
        assertEquals(phone, User.getUserModelInfo(host)!!.getStringProperty("username"))
    }
}
