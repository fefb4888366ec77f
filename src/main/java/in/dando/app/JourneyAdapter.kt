/*
 * Binds trip JSON objects into list rows for the journeys screen. Each row shows the trip's
 * vehicle, status, route, departure time, price and seat counts. The Start and Cancel buttons pass
 * the row's object back through the two callbacks. submit replaces the whole list and redraws
 * every row.
 */
package `in`.dando.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class JourneyAdapter(
    private val onStart: (JSONObject) -> Unit,
    private val onCancel: (JSONObject) -> Unit
) : RecyclerView.Adapter<JourneyAdapter.VH>() {

    /**
     * The departure time is read as UTC. The show format prints it in the device's default time
     * zone and language.
     */
    private val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val show = SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault())
    private var items: List<JSONObject> = emptyList()

    /**
     * The given list is kept as is, not copied. notifyDataSetChanged rebinds every visible row.
     */
    fun submit(l: List<JSONObject>) { items = l; notifyDataSetChanged() }

    override fun onCreateViewHolder(p: ViewGroup, t: Int) =
        VH(LayoutInflater.from(p.context).inflate(R.layout.item_journey, p, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, i: Int) {
        val j = items[i]
        val vehicle = j.getString("vehicle")
        // The matches ignore case and "auto" is tested first. Any other vehicle text gets the car
        // icon.
        h.icon.setImageResource(when {
            vehicle.contains("auto", true) -> R.drawable.veh_auto
            vehicle.contains("tempo", true) -> R.drawable.veh_truck
            else -> R.drawable.veh_car
        })
        val st = j.getString("status")
        h.status.text = st.uppercase()
        h.route.text = "${j.getString("origin")}  >  ${j.getString("destination")}"
        // Only the first 19 characters (date and time down to seconds) are parsed, so any fraction
        // or zone suffix is dropped. A missing key, a short string or a bad format leaves the time
        // blank instead of failing the bind.
        val dep = try {
            show.format(parse.parse(j.getString("departure").substring(0, 19))!!)
        } catch (e: Exception) { "" }
        // The detour shows 5 km when max_detour_km is absent.
        h.sub.text = "$dep  |  $vehicle  |  Rs ${j.getInt("price_per_seat")}/seat  |  detour ${j.optInt("max_detour_km", 5)} km"

        // For example, seats_total 4 and seats_available 1 give "3/4 seats booked". Two pending
        // offers add "  |  2 request(s) waiting".
        val booked = j.getInt("seats_total") - j.getInt("seats_available")
        val pending = j.optInt("pending_offers")
        h.counts.text = "$booked/${j.getInt("seats_total")} seats booked" +
            if (pending > 0) "  |  $pending request(s) waiting" else ""

        // Start shows for scheduled and live trips, and Cancel only for scheduled ones. A live
        // trip's button reads "Open live trip".
        val active = st == "scheduled" || st == "live"
        h.go.visibility = if (active) View.VISIBLE else View.GONE
        h.cancel.visibility = if (st == "scheduled") View.VISIBLE else View.GONE
        h.go.text = if (st == "live") "Open live trip" else "Start trip"
        // Listeners are reset on every bind because holders are reused, so each click gets the
        // row's current object.
        h.go.setOnClickListener { onStart(j) }
        h.cancel.setOnClickListener { onCancel(j) }
    }

    /**
     * Looks up the row's views once when the holder is made, so binding does not search the layout
     * again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val status: TextView = v.findViewById(R.id.status)
        val route: TextView = v.findViewById(R.id.route)
        val sub: TextView = v.findViewById(R.id.sub)
        val counts: TextView = v.findViewById(R.id.counts)
        val go: MaterialButton = v.findViewById(R.id.go)
        val cancel: MaterialButton = v.findViewById(R.id.cancel)
    }
}
