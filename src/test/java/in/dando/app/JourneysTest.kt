/*
 * Tests the journeys tab and the live trip screen against the StubApi. They cover listing only the
 * user's own trips in local time, and the empty, no-connection, server-error and token-failure
 * messages. They also cover cancelling behind a dialog that counts bookings, and the live path
 * from Start trip through sharing to completion.
 */
package `in`.dando.app

import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class JourneysTest : AppTest() {

    @Test
    fun listsMyJourneysInLocalTime() {
        // In Kolkata the departure of 08:30+05:30 shows as 8:30 AM; stopStub resets the zone
        // afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // A trip by another driver, which must not show among this user's rows.
        trip("test-token:someone-else", "Hassan")
        val me = signIn()
        val id = trip(me, "Mysuru")
        offer(id, "Asha", 1, 300, acceptedBy = me)
        offer(id, "Ravi", 1, 250)
        val home = home()
        tab(home, R.id.nav_journeys)
        val row = row(home, R.id.route, "Mysuru")
        // "1/3 seats booked" is Asha's one accepted seat of three; "1 request(s) waiting" is
        // Ravi's pending offer.
        assertEquals("SCHEDULED|Wed 2 Jan, 8:30 AM  |  Auto  |  Rs 300/seat  |  detour 5 km|1/3 seats booked  |  1 request(s) waiting|Start trip",
            listOf(R.id.status, R.id.sub, R.id.counts, R.id.go).joinToString("|") { text(row, it) })
        assertEquals(R.drawable.veh_auto, shadowOf(row.findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
        assertEquals(1, rows(home).size)
    }

    @Test
    fun listsShowEmptyNoConnectionServerErrorAndTokenFailure() {
        signIn()
        val home = home()
        for (tab in listOf(R.id.nav_journeys, R.id.nav_offers)) {
            // Each pair gives a base URL and the start of the expected empty text: the StubApi
            // with no trips, localhost:1 where the request fails and Api gives -1, and an unknown
            // path answered with 404.
            for ((base, message) in listOf(stub.url to "No ", "http://localhost:1" to "No connection.\nPull down to retry.", stub.url + "/none" to "Error (404)")) {
                System.setProperty("dando.api", base)
                // Leaving the tab and coming back reloads it against the new base.
                tab(home, R.id.nav_publish)
                tab(home, tab)
                waitFor(true) { text(home, R.id.empty).startsWith(message) }
            }
        }
        // A failing id token must also give the no-connection text and stop the refresh spinner.
        FirebaseAuth.getInstance().currentUser!!.tokenError = Exception("offline")
        tab(home, R.id.nav_journeys)
        waitFor("No connection.\nPull down to retry.") { text(home, R.id.empty) }
        assertEquals(false, home.findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }

    @Test
    fun cancelsScheduledJourneyNamingTheBookings() {
        val me = signIn()
        val id = trip(me, "Mysuru")
        offer(id, "Asha", 1, 300, acceptedBy = me)
        val home = home()
        tab(home, R.id.nav_journeys)
        row(home, R.id.route, "Mysuru").findViewById<View>(R.id.cancel).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The one affected booking is Asha's accepted offer.
        assertEquals("1 passenger booking(s) will be affected. Please call them.", text(dialog.window!!.decorView, android.R.id.message))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("CANCELLED") { text(row(home, R.id.route, "Mysuru"), R.id.status) }
        assertEquals("cancelled", stub.trip(id)["status"])
        assertEquals(View.GONE, row(home, R.id.route, "Mysuru").findViewById<View>(R.id.cancel).visibility)
    }

    @Test
    fun liveTripSharesLocationUntilCompleted() {
        val id = trip(signIn(), "Mysuru")
        val app = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = app.get()
        // Granted permissions skip the prompt, so LiveTripActivity starts sharing, and the enabled
        // GPS provider gives the service updates.
        shadowOf(home.application).grantPermissions(*Geo.PERMISSIONS)
        val lm = home.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tab(home, R.id.nav_journeys)
        row(home, R.id.route, "Mysuru").findViewById<View>(R.id.go).performClick()
        // LiveTripActivity is built from the intent HomeActivity started, so its tripId and route
        // come from the tapped row.
        val live = Robolectric.buildActivity(LiveTripActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("Mysuru  >  Bengaluru", text(live, R.id.heading))
        waitFor("Live: passengers see where you are") { text(live, R.id.state) }
        assertEquals("live", stub.trip(id)["status"])
        val sharing = shadowOf(live).nextStartedService
        // Robolectric only records started services, so the service is created and started here
        // from that recorded intent.
        Robolectric.buildService(LocationShareService::class.java, sharing).create().startCommand(0, 1)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.5; longitude = 76.9 })
        waitFor("{\"lat\":12.5,\"lng\":76.9}") { stub.trip(id).optJSONObject("location")?.toString() }
        live.findViewById<View>(R.id.toggle).performClick()
        assertEquals(sharing.component, shadowOf(live).nextStoppedService.component)
        live.findViewById<View>(R.id.complete).performClick()
        waitFor(true) { live.isFinishing }
        // Pausing and resuming the home screen reloads the tab, which then shows the completed
        // status.
        app.pause().resume()
        waitFor("COMPLETED") { text(row(home, R.id.route, "Mysuru"), R.id.status) }
    }
}
