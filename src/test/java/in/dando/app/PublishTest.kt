/*
 * Robolectric tests of the journey-publishing form on HomeActivity, plus the current-location and
 * map-pick paths that fill its start. Before each test the user is signed in and home is rebuilt,
 * so each test starts from a fresh form. set and click drive the views by id, and waitFor and
 * waitForSnack poll until the expected text appears. A successful publish is checked against the
 * trip the stub API stored. Failures are produced by moving the dando.api system property or by
 * denying Robolectric's shadow permissions and location providers.
 */
package `in`.dando.app

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PublishTest : AppTest() {
    private lateinit var home: HomeActivity

    @Before
    fun openPublish() {
        signIn()
        home = home()
    }

    /**
     * Each pair is a view id and its text; looking views up as TextView also covers EditText
     * fields.
     */
    private fun set(vararg fields: Pair<Int, String>) = fields.forEach { home.findViewById<TextView>(it.first).text = it.second }
    private fun click(vararg ids: Int) = ids.forEach { home.findViewById<View>(it).performClick() }

    @Test
    fun publishesJourneyWithGeocodedNames() {
        val origin = home.findViewById<TextView>(R.id.origin)
        // Mysuru resolves to 12.3, 76.6, which is the origin_lat the stored trip is expected to
        // carry.
        geocodes(home, address(12.3, 76.6, "Mysuru"))
        set(R.id.origin to "Mysuru", R.id.dest to "Bengaluru", R.id.price to "250", R.id.hours to "1.5")
        // One seatsPlus click is what the assertion expects as seats_total 4.
        click(R.id.dayTomorrow, R.id.vTempo, R.id.seatsPlus, R.id.publish)
        waitForSnack(home, "Journey published. Passengers along your route can now find you.")
        // The trip with id 1 is the first one the stub stored; 1.5 hours is expected as
        // duration_min 90 (1.5 × 60).
        assertEquals("Mysuru Bengaluru Tempo 250 4 90 12.3", listOf("origin", "destination", "vehicle", "price_per_seat",
            "seats_total", "duration_min", "origin_lat").joinToString(" ") { stub.trip(1)[it].toString() })
        // A cleared origin field shows the form was reset after the publish succeeded.
        assertEquals("", origin.text.toString())
        assertEquals(R.id.nav_journeys, home.findViewById<BottomNavigationView>(R.id.nav).selectedItemId)
    }

    @Test
    fun refusesMissingFieldPassedTimeAndReportsFailures() {
        set(R.id.origin to "Mysuru", R.id.dest to "Bengaluru")
        // Only origin and destination are set, so publishing stops at the missing price.
        click(R.id.publish)
        waitForSnack(home, "Fill from, to and price")
        set(R.id.price to "250")
        // Local time made 15:xx, so today's default 7:00 AM has passed.
        val h = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // h is the current UTC hour, and the offset moves local time to 15. For h = 20, (15 - 20 +
        // 36) % 24 - 12 = -5, and GMT-5 gives 15:xx. The + 36 keeps the dividend positive, so the
        // offset stays within -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format((15 - h + 36) % 24 - 12)))
        click(R.id.publish)
        waitForSnack(home, "That time has passed. Pick a later time or Tomorrow.")
        // With no addresses given, the names geocode to nothing, yet publishing still reaches the
        // network.
        geocodes(home)
        // Nothing listens on port 1, so the connection is refused.
        System.setProperty("dando.api", "http://localhost:1")
        // Tomorrow's 7:00 AM has not passed, which gets the request past the time check.
        click(R.id.dayTomorrow, R.id.publish)
        waitForSnack(home, "No connection. Try again.")
        // With the extra path prefix, no stub route matches, and the stub answers 404.
        System.setProperty("dando.api", stub.url + "/none")
        click(R.id.publish)
        waitForSnack(home, "Could not publish (404)")
    }

    @Test
    fun leavingWhileNamesAreGeocodedDoesNotCrash() {
        set(R.id.origin to "Mysuru", R.id.dest to "Bengaluru", R.id.price to "250")
        click(R.id.dayTomorrow, R.id.publish)
        // The tab is left while geocoding is still pending, and the queued work then runs after
        // the fragment is gone. The test passes if nothing throws.
        home.selectTab(R.id.nav_offers)
        home.supportFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsFromMyLocation() {
        // With permissions already granted, tapping originMe asks for no permission.
        shadowOf(home.application).grantPermissions(*Geo.PERMISSIONS)
        val lm = shadowOf(home.getSystemService(LocationManager::class.java))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // Both timestamps are set to now, so the fix has no age by either clock.
            latitude = 12.3; longitude = 76.6; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        geocodes(home, address(12.3, 76.6, "Gokulam"))
        click(R.id.originMe)
        waitFor("Gokulam") { text(home, R.id.origin) }
        assertEquals("Current location  |  12.3000, 76.6000", text(home, R.id.originHint))
    }

    @Test
    fun myLocationDeniedOrWithoutFix() {
        click(R.id.originMe)
        val asked = shadowOf(home).lastRequestedPermission
        // Two denials answer the request that tapping originMe raised.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        waitForSnack(home, "Location not allowed. Type the place or pick it on the map.")
        shadowOf(home.application).grantPermissions(*Geo.PERMISSIONS)
        val lm = shadowOf(home.getSystemService(LocationManager::class.java))
        // With both providers off, no fix can be had.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        click(R.id.originMe)
        waitForSnack(home, "No GPS fix. Pick the start on the map.")
    }

    @Test
    fun picksStartOnMap() {
        click(R.id.originMap)
        // The launched intent is captured, and the test builds MapPickActivity from it, since
        // nothing starts it here.
        val asked = shadowOf(home).nextStartedActivityForResult
        val pick = Robolectric.buildActivity(MapPickActivity::class.java, asked.intent).setup().get()
        assertEquals("Where do you start?", text(pick, R.id.heading))
        geocodes(pick, address(12.31, 76.65, "Gokulam"))
        pick.findViewById<EditText>(R.id.search).apply { setText("Gokulam") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // 1e-4 degrees of latitude is about 11 m.
        waitFor(true) { Math.abs(pick.findViewById<MapView>(R.id.map).mapCenter.latitude - 12.31) < 1e-4 }
        pick.findViewById<View>(R.id.confirm).performClick()
        waitFor(true) { pick.isFinishing }
        // Feeds the picker's result back to home as if it had returned.
        shadowOf(home).receiveResult(asked.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        waitFor("Gokulam") { text(home, R.id.origin) }
        assertEquals("Pinned on map  |  12.3100, 76.6500", text(home, R.id.originHint))
    }

    @Test
    fun mapSearchFindingNothingSaysSoAndBackPicksNothing() {
        val intent = MapPickActivity.Pick().createIntent(home, "Where are you going?" to null)
        val pick = Robolectric.buildActivity(MapPickActivity::class.java, intent).setup().get()
        geocodes(pick)
        pick.findViewById<EditText>(R.id.search).apply { setText("Atlantis") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitForSnack(pick, "Nothing found for \"Atlantis\"")
        pick.findViewById<View>(R.id.back).performClick()
        // Leaving with back sets no result, so the contract parses none.
        assertNull(MapPickActivity.Pick().parseResult(shadowOf(pick).resultCode, shadowOf(pick).resultIntent))
    }
}
