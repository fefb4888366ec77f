/*
 * Tests the offers tab. Pending requests are listed before answered ones, with fare, pickup and
 * route. Accepting and rejecting are checked against the trip's seat count.
 */
package `in`.dando.app

import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class OffersTest : AppTest() {

    @Test
    fun listsRequestsPendingFirst() {
        val me = signIn()
        val id = trip(me, "Mysuru", seats = 2)
        offer(id, "Asha", 1, 250, "Gate 2", acceptedBy = me)
        offer(id, "Ravi", 2, 600)
        val home = home()
        tab(home, R.id.nav_offers)
        row(home, R.id.who, "Asha")
        // The two rows come in display order: Ravi, still pending, first, then Asha, already
        // accepted.
        val (ravi, asha) = rows(home)
        // 3:00 AM is the departure of 08:30+05:30 in UTC. Ravi's 600 for 2 seats is 300 a seat,
        // equal to the listed fare.
        assertEquals("Ravi  |  2 seat(s)|Rs 600|At your listed fare|Mysuru  >  Bengaluru  |  Wed 2 Jan, 3:00 AM",
            listOf(R.id.who, R.id.price, R.id.listed, R.id.route).joinToString("|") { text(ravi, it) })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(R.id.pickup, R.id.actions, R.id.done).map { ravi.findViewById<View>(it).visibility })
        // Asha offered 250 against the 300 fare, so her row names the listed fare instead.
        assertEquals("Your listed fare: Rs 300|Pickup: Gate 2|ACCEPTED", listOf(R.id.listed, R.id.pickup, R.id.done).joinToString("|") { text(asha, it) })
        assertEquals(View.GONE, asha.findViewById<View>(R.id.actions).visibility)
    }

    @Test
    fun acceptsAndRejectsRefusingWhenTooFewSeatsAreLeft() {
        val me = signIn()
        val id = trip(me, "Mysuru", seats = 2)
        offer(id, "Asha", 2, 600)
        offer(id, "Ravi", 1, 300)
        offer(id, "Meera", 1, 250)
        val home = home()
        tab(home, R.id.nav_offers)
        row(home, R.id.who, "Asha").findViewById<View>(R.id.accept).performClick()
        waitForSnack(home, "Accepted. The seat is booked for the passenger.")
        waitFor("ACCEPTED") { text(row(home, R.id.who, "Asha"), R.id.done) }
        // Asha's 2 seats fill the 2-seat trip, leaving 0, so Ravi's 1 seat cannot be accepted
        // next.
        assertEquals(0, (call("GET", "/api/vendor/trips", me) as JSONArray).getJSONObject(0)["seats_available"])
        row(home, R.id.who, "Ravi").findViewById<View>(R.id.accept).performClick()
        waitForSnack(home, "Not enough seats left to accept this.")
        row(home, R.id.who, "Meera").findViewById<View>(R.id.reject).performClick()
        waitForSnack(home, "Declined.")
        waitFor("REJECTED") { text(row(home, R.id.who, "Meera"), R.id.done) }
    }
}
