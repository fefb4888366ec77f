/*
 * Shows a form for offering a ride and posts it as JSON to /api/trips. Start and destination come
 * from typed text, a map-pick activity or the device location. A picked place is kept in
 * originPlace or destPlace and reused only while the field text still equals its label; otherwise
 * the typed name is geocoded. Publishing runs as a chain of callbacks: validate the form, resolve
 * the origin, resolve the destination, fetch the user's ID token, then POST. Each async callback
 * checks isAdded before it touches views.
 */
package `in`.dando.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class PublishFragment : Fragment() {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Departure time on a 24-hour clock, starting at 7:00; the time picker is the only thing that
     * changes it.
     */
    private var hour = 7
    private var minute = 0
    /**
     * The minus and plus buttons keep this between 1 and 12.
     */
    private var seats = 3
    /**
     * Coordinates of the last start that was pinned or located; both places are cleared after a
     * successful publish.
     */
    private var originPlace: Place? = null
    private var destPlace: Place? = null

    private lateinit var origin: TextInputEditText
    private lateinit var dest: TextInputEditText
    private lateinit var originHint: TextView
    private lateinit var destHint: TextView

    /**
     * Granting any one of the requested permissions, such as coarse location alone, is enough to
     * go on.
     */
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms.values.any { it }) startFromMe() else snack("Location not allowed. Type the place or pick it on the map.")
    }

    /**
     * The launch input pairs a title with the place to centre the map on; a null result is
     * ignored.
     */
    private val pickOrigin = registerForActivityResult(MapPickActivity.Pick()) { p ->
        if (p != null) setOrigin(p, "Pinned on map")
    }

    private val pickDest = registerForActivityResult(MapPickActivity.Pick()) { p ->
        if (p != null) setDest(p)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_publish, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no signed-in user, the screen signs out through HomeActivity and skips all setup
        // below.
        val user = auth.currentUser ?: return (activity as HomeActivity).signOut()
        view.findViewById<TextView>(R.id.who).text = user.phoneNumber ?: "Signed in"
        view.findViewById<MaterialButton>(R.id.signOut).setOnClickListener {
            (activity as? HomeActivity)?.signOut()
        }

        origin = view.findViewById(R.id.origin)
        dest = view.findViewById(R.id.dest)
        originHint = view.findViewById(R.id.originHint)
        destHint = view.findViewById(R.id.destHint)

        // Start point: use GPS, or drop a pin on the map.
        view.findViewById<View>(R.id.originMe).setOnClickListener {
            if (Geo.hasPermission(requireContext())) startFromMe()
            else askLocation.launch(Geo.PERMISSIONS)
        }
        view.findViewById<View>(R.id.originMap).setOnClickListener {
            pickOrigin.launch("Where do you start?" to originPlace)
        }
        view.findViewById<View>(R.id.destMap).setOnClickListener {
            // The destination map opens on the pinned destination, or on the origin while no
            // destination is pinned.
            pickDest.launch("Where are you going?" to (destPlace ?: originPlace))
        }

        val timeBtn = view.findViewById<MaterialButton>(R.id.time)
        timeBtn.text = label()
        timeBtn.setOnClickListener {
            val p = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H).setHour(hour).setMinute(minute).build()
            // hour and minute change only when the picker's positive button is pressed.
            p.addOnPositiveButtonClickListener { hour = p.hour; minute = p.minute; timeBtn.text = label() }
            p.show(childFragmentManager, "time")
        }

        val seatsTv = view.findViewById<TextView>(R.id.seats)
        fun showSeats() { seatsTv.text = if (seats == 1) "1 seat" else "$seats seats" }
        view.findViewById<View>(R.id.seatsMinus).setOnClickListener { if (seats > 1) { seats--; showSeats() } }
        view.findViewById<View>(R.id.seatsPlus).setOnClickListener { if (seats < 12) { seats++; showSeats() } }
        showSeats()

        val price = view.findViewById<TextInputEditText>(R.id.price)
        val hours = view.findViewById<TextInputEditText>(R.id.hours)
        val publish = view.findViewById<MaterialButton>(R.id.publish)
        val progress = view.findViewById<LinearProgressIndicator>(R.id.progress)

        publish.setOnClickListener {
            val o = origin.text.toString().trim()
            val d = dest.text.toString().trim()
            val pr = price.text.toString().toIntOrNull()
            // The price must parse as a whole number, so "150.5" or an empty field shows the
            // snack.
            if (o.isEmpty() || d.isEmpty() || pr == null) {
                return@setOnClickListener snack("Fill from, to and price")
            }
            val veh = view.findViewById<ChipGroup>(R.id.vehicleGroup)
                .checkedChipId.let { view.findViewById<Chip>(it).text.toString() }
            // Falls back to a 5 km detour when none of the 2, 10 or 20 chips is checked.
            val detour = when (view.findViewById<ChipGroup>(R.id.detourGroup).checkedChipId) {
                R.id.d2 -> 2; R.id.d10 -> 10; R.id.d20 -> 20; else -> 5
            }
            val tomorrow = view.findViewById<ChipGroup>(R.id.dayGroup).checkedChipId == R.id.dayTomorrow
            val cal = Calendar.getInstance()
            if (tomorrow) cal.add(Calendar.DAY_OF_YEAR, 1)
            cal.set(Calendar.HOUR_OF_DAY, hour); cal.set(Calendar.MINUTE, minute); cal.set(Calendar.SECOND, 0)
            // A time today may be up to 30 minutes in the past. At 9:40 the cutoff is 9:10, so
            // 9:15 passes and 9:05 is rejected. A time tomorrow is never checked.
            if (!tomorrow && cal.timeInMillis < System.currentTimeMillis() - 30 * 60_000L) {
                return@setOnClickListener snack("That time has passed. Pick a later time or Tomorrow.")
            }

            // The button stays disabled until the request answers or the token fetch fails.
            publish.isEnabled = false
            progress.visibility = View.VISIBLE

            // Use coords already pinned; otherwise geocode the typed names.
            resolve(o, originPlace?.takeIf { it.label == o }) { op ->
                if (!isAdded) return@resolve
                // A pin is used only if its label still matches the text. After pinning "Pune
                // Station" and editing the field to "Pune", the name is geocoded instead.
                resolve(d, destPlace?.takeIf { it.label == d }) { dp ->
                    val body = JSONObject()
                        .put("origin", o).put("destination", d)
                        .put("departure", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(cal.time))
                        .put("vehicle", veh).put("price_per_seat", pr).put("seats", seats)
                        .put("max_detour_km", detour)
                    // An entry of 1.5 hours becomes 90 minutes; an empty, zero or negative value
                    // leaves the field out.
                    hours.text.toString().toDoubleOrNull()?.takeIf { it > 0 }?.let {
                        body.put("duration_min", (it * 60).toInt())
                    }
                    // Coordinates are sent only for places that resolved; the trip still posts
                    // without them.
                    op?.let { body.put("origin_lat", it.lat).put("origin_lng", it.lng) }
                    dp?.let { body.put("dest_lat", it.lat).put("dest_lng", it.lng) }
                    // Passing false lets Firebase return its cached token unless it needs
                    // refreshing.
                    user.getIdToken(false).addOnSuccessListener { t ->
                        Api.request("POST", "/api/trips", body, t.token) { code, _ ->
                            if (!isAdded) return@request
                            publish.isEnabled = true; progress.visibility = View.GONE
                            if (code in 200..299) {
                                snack(
                                    if (op != null && dp != null) "Journey published. Passengers along your route can now find you."
                                    else "Published. Pin From/To on the map so passengers on your route can find you."
                                )
                                origin.text?.clear(); dest.text?.clear(); price.text?.clear(); hours.text?.clear()
                                originPlace = null; destPlace = null
                                originHint.visibility = View.GONE; destHint.visibility = View.GONE
                                (activity as? HomeActivity)?.selectTab(R.id.nav_journeys)
                            } else snack(if (code == -1) "No connection. Try again." else "Could not publish ($code)")
                        }
                    }.addOnFailureListener { publish.isEnabled = true; progress.visibility = View.GONE }
                }
            }
        }
    }

    /** Use the already-pinned coords, else geocode the typed place name. */
    private fun resolve(text: String, known: Place?, cb: (Place?) -> Unit) {
        // A known place is handed back right away, without geocoding.
        if (known != null) cb(known) else Geo.find(requireContext(), text, cb)
    }

    /**
     * Shows "Finding you..." in the hint, gets a location fix, turns it into a place name, then
     * fills the origin.
     */
    private fun startFromMe() {
        originHint.text = "Finding you..."; originHint.visibility = View.VISIBLE
        Geo.current(requireContext()) { loc ->
            if (!isAdded) return@current
            if (loc == null) {
                originHint.visibility = View.GONE
                return@current snack("No GPS fix. Pick the start on the map.")
            }
            Geo.label(requireContext(), loc.latitude, loc.longitude) { name ->
                if (isAdded) setOrigin(Place(loc.latitude, loc.longitude, name), "Current location")
            }
        }
    }

    private fun setOrigin(p: Place, how: String) {
        originPlace = p
        origin.setText(p.label)
        // The hint shows where the place came from and its coordinates to four decimals, e.g.
        // "Current location  |  18.5204, 73.8567".
        originHint.text = "$how  |  %.4f, %.4f".format(p.lat, p.lng)
        originHint.visibility = View.VISIBLE
    }

    private fun setDest(p: Place) {
        destPlace = p
        dest.setText(p.label)
        destHint.text = "Pinned on map  |  %.4f, %.4f".format(p.lat, p.lng)
        destHint.visibility = View.VISIBLE
    }

    /**
     * Formats hour and minute as 12-hour time: hour 0 gives "12:00 AM" and 13:05 gives "1:05 PM".
     */
    private fun label(): String {
        val h = if (hour % 12 == 0) 12 else hour % 12
        return "%d:%02d %s".format(h, minute, if (hour < 12) "AM" else "PM")
    }

    /**
     * Does nothing once the fragment's view is gone, so late callbacks can call it.
     */
    private fun snack(m: String) { view?.let { Snackbar.make(it, m, Snackbar.LENGTH_LONG).show() } }
}
