package com.caltenix.solopin.android.call

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.caltenix.solopin.android.App
import com.caltenix.solopin.android.R
import com.caltenix.solopin.android.TestSupport
import com.caltenix.solopin.android.TestSupport.waitFor
import com.caltenix.solopin.android.act.call.ActListRate
import com.caltenix.solopin.android.act.call.ActListRateZone
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListRateTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The flags load through Picasso, whose provider Android creates at start and Robolectric only on use. */
    @Before
    fun startPicasso() { Robolectric.setupContentProvider(PicassoProvider::class.java) }

    /**
     * Asks the adapter for each row's view rather than reading the list's children, so rows that
     * are not laid out still count.
     */
    private fun texts(list: ListView, id: Int) =
            (0 until list.adapter.count).map { list.adapter.getView(it, null, list).requireViewById<TextView>(id).text.toString() }

    private fun rates() = Robolectric.buildActivity(ActListRate::class.java, Intent(app, ActListRate::class.java)).setup().get()

    private fun countries(act: ActListRate): ListView {
        val list = act.requireViewById<ListView>(R.id.lv_country)
        // A count below six means loading has not finished, so the wait keeps polling.
        waitFor("the countries") { list.adapter?.count == 6 }
        return list
    }

    @Test
    fun aTapOnACountryShowsItsZonesAndRates() {
        TestSupport.signIn()
        val act = rates()
        val list = countries(act)
        // Row order is not assumed; Mexico is found by its name.
        val mexico = texts(list, R.id.tx_country_name).indexOf("Mexico")
        list.performItemClick(null, mexico, 0)
        val open = shadowOf(act).nextStartedActivity
        assertEquals(ActListRateZone::class.java.name, open.component!!.className)
        assertEquals("MX", open.getStringExtra(ActListRateZone.EXTRA_COUNTRY))

        // Starts the zone screen from the very intent the tap produced, so it gets the same
        // country extra.
        val zones = Robolectric.buildActivity(ActListRateZone::class.java, open).setup().get().requireViewById<ListView>(R.id.lv_zone)
        waitFor("the zones") { zones.adapter?.count == 3 }
        assertEquals(listOf("Mexico", "Mexico City", "Mexico Mobile"), texts(zones, R.id.tx_zone_name))
        // Rates carry a dollar sign and three decimals, in the same order as the names above.
        assertEquals(listOf("$0.030", "$0.020", "$0.050"), texts(zones, R.id.tx_zone_rate))
    }

    @Test
    fun anErrorOffersRetryAndLoadedCountriesComeFromTheCacheWithoutTheServer() {
        // Nobody is signed in yet, so loading fails and the screen shows its error text and the
        // retry button.
        val act = rates()
        val retry = act.requireViewById<View>(R.id.btn_list_retry)
        waitFor("the error") { retry.visibility == View.VISIBLE }
        assertEquals(act.getString(R.string.error_retrieving_rates), act.requireViewById<TextView>(R.id.tx_list_msg).text.toString())

        // After sign-in, retry must load all six countries in the same activity.
        TestSupport.signIn()
        retry.performClick()
        countries(act)

        // With the app's preferences cleared, a new screen still shows the six countries, so they
        // come from a cache the test expects to need no server.
        App.getApplication(app).preferences.edit().clear().commit()
        countries(rates())
    }

    @Test
    fun zonesWithoutACountryToastAndClose() {
        // The intent carries no EXTRA_COUNTRY, so the screen toasts and finishes during setup.
        val act = Robolectric.buildActivity(ActListRateZone::class.java, Intent(app, ActListRateZone::class.java)).setup().get()
        assertEquals(act.getString(R.string.rate_not_available), ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
    }
}
