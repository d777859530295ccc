/*
 * Starts the app the way the launcher would, under Robolectric, with nobody signed in. It checks
 * that the splash screen is the launcher entry. With no login token, the splash must start
 * registration and finish itself.
 */
package com.caltenix.solopin.android

import android.content.Intent
import com.caltenix.solopin.android.act.general.ActSplash
import com.caltenix.solopin.android.act.session.ActRegister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherSplashOpensRegistrationWithoutLoginToken() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        // This is the launcher activity the manifest declares, and the !! fails the test if there
        // is none.
        val launch: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActSplash::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(ActSplash::class.java, launch).setup().get()

        // setup() runs create, start and resume, so the splash has already chosen its next screen
        // by here.
        assertEquals(ActRegister::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
