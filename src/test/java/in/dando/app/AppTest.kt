/*
 * Gives the Robolectric UI tests a fresh StubApi per test, reached by pointing the dando.api
 * property at its URL. Helpers seed data and drive screens: call, trip and offer act straight on
 * the StubApi under chosen tokens, while home and tab drive HomeActivity. Api delivers answers
 * from OkHttp threads onto the main looper, so checks go through waitFor, which advances the
 * looper until the value appears. stopStub undoes the shared state each test may change:
 * snackbars, server, sign-in and default time zone.
 */
package `in`.dando.app

import android.app.Activity
import android.location.Address
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubApi

/** Runs the app under Robolectric against the stub API on this machine, on a screen tall enough for every row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
abstract class AppTest {
    lateinit var stub: StubApi

    @Before
    fun startStub() {
        stub = StubApi()
        // Api reads this property on every request, so a test can also switch it mid-test to
        // another base.
        System.setProperty("dando.api", stub.url)
    }

    @After
    fun stopStub() {
        snackGone()
        stub.stop()
        FirebaseAuth.getInstance().signOut()
        // setDefault(null) restores the system zone after a test that set its own.
        TimeZone.setDefault(null)
    }

    /** Signs in through the sign-in stand-in, as LoginActivity does, and returns the id token. */
    fun signIn(phone: String = "+919800000001"): String {
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(phone, FirebaseAuth.TEST_CODE))
        // The token is read straight from the task's result, so callers get one usable as this
        // user's token for call, trip and offer.
        return FirebaseAuth.getInstance().currentUser!!.getIdToken(false).result.token!!
    }

    fun home(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    fun tab(home: HomeActivity, id: Int) {
        home.findViewById<BottomNavigationView>(R.id.nav).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the stub API answers another client, such as a passenger. */
    fun call(method: String, path: String, token: String, body: JSONObject? = null) =
        stub.call(method, path, token, body?.toString() ?: "").second

    /**
     * Example: trip(me, "Mysuru") posts Mysuru to Bengaluru, departing 08:30 at +05:30, Auto, 300
     * a seat, 3 seats, 5 km detour, and returns the new trip's id.
     */
    fun trip(token: String, origin: String, seats: Int = 3) = (call("POST", "/api/trips", token, JSONObject()
        .put("origin", origin).put("destination", "Bengaluru").put("departure", "2030-01-02T08:30:00+05:30")
        .put("vehicle", "Auto").put("price_per_seat", 300).put("seats", seats).put("max_detour_km", 5)) as JSONObject).getInt("id")

    /** A passenger's offer on the trip, accepted by [acceptedBy] when given. */
    fun offer(trip: Int, name: String, seats: Int, price: Int, pickup: String? = null, acceptedBy: String? = null) {
        val o = call("POST", "/api/trips/$trip/offers", "test-token:passenger", JSONObject()
            .put("passenger_name", name).put("seats", seats).put("price", price).putOpt("pickup_label", pickup)) as JSONObject
        // The accept goes under the given token, normally the trip owner's; without acceptedBy the
        // offer stays pending.
        acceptedBy?.let { call("PATCH", "/api/offers/${o["id"]}", it, JSONObject().put("action", "accept")) }
    }

    /**
     * Sets what the shadow of Geo's shared Geocoder answers, so Geo.label and Geo.find return
     * these addresses.
     */
    fun geocodes(a: Activity, vararg found: Address) = shadowOf(Geo.geocoder(a)).setFromLocation(found.toList())

    fun address(lat: Double, lng: Double, area: String) =
        Address(Locale.US).apply { latitude = lat; longitude = lng; subLocality = area }

    /** Runs the main looper and its clock until [actual] gives [expected], as HTTP answers come on other threads. */
    fun <T> waitFor(expected: T, actual: () -> T) {
        // Up to 1000 rounds of 50 ms of looper time plus a 10 ms real sleep, so at least 10 s of
        // real time, before the final assertEquals reports the last value.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (actual() == expected) return
            Thread.sleep(10)
        }
        assertEquals(expected, actual())
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun text(a: Activity, id: Int) = text(a.window.decorView, id)

    fun waitForSnack(a: Activity, text: String) {
        waitFor(text) { a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }
        snackGone()
    }

    /**
     * Lets a shown snackbar time out. One queued behind another is held only weakly by Material's
     * SnackbarManager, and the collector can drop it before it shows.
     */
    fun snackGone() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

    /**
     * Only laid-out children are counted, which is why the screen is made tall enough to hold
     * every row.
     */
    fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /** Waits for the shown row whose view [id] starts with [start]. */
    fun row(a: Activity, id: Int, start: String): View {
        // Waits first because the rows fill in only after an HTTP answer.
        waitFor(true) { rows(a).any { text(it, id).startsWith(start) } }
        return rows(a).first { text(it, id).startsWith(start) }
    }
}
