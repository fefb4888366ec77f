/*
 * Renders each passenger offer, held as a JSON object, as a card showing the passenger, the
 * offered price against the listed fare, the route, an optional pickup, and either accept/reject
 * buttons or a status label. The owner replaces the whole list through submit. Button taps pass
 * the row's object and true for accept or false for reject to the onRespond callback given at
 * construction.
 */
package `in`.dando.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import org.json.JSONObject

class OfferAdapter(private val onRespond: (JSONObject, Boolean) -> Unit)
    : RecyclerView.Adapter<OfferAdapter.VH>() {

    private var items: List<JSONObject> = emptyList()
    /**
     * The list reference is swapped and notifyDataSetChanged is called, with no diffing, so every
     * visible row is rebound.
     */
    fun submit(list: List<JSONObject>) { items = list; notifyDataSetChanged() }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val who: TextView = v.findViewById(R.id.who)
        val price: TextView = v.findViewById(R.id.price)
        val listed: TextView = v.findViewById(R.id.listed)
        val route: TextView = v.findViewById(R.id.route)
        val pickup: TextView = v.findViewById(R.id.pickup)
        val actions: View = v.findViewById(R.id.actions)
        val done: TextView = v.findViewById(R.id.done)
        val accept: MaterialButton = v.findViewById(R.id.accept)
        val reject: MaterialButton = v.findViewById(R.id.reject)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_offer, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val o = items[position]
        // The listed total is price_per_seat times seats; for example, 250 per seat and 3 seats
        // gives 750. getInt throws a JSONException if a key is missing or not numeric.
        val seats = o.getInt("seats")
        val listedTotal = o.getInt("price_per_seat") * seats
        holder.who.text = "${o.optString("passenger_name", "Passenger")}  |  $seats seat(s)"
        holder.price.text = "Rs ${o.getInt("price")}"
        // An offer of 600 against a total of 750 shows "Your listed fare: Rs 750". An offer of 750
        // or more shows "At your listed fare".
        holder.listed.text =
            if (o.getInt("price") < listedTotal) "Your listed fare: Rs $listedTotal"
            else "At your listed fare"
        holder.route.text =
            "${o.getString("origin")}  >  ${o.getString("destination")}  |  ${o.getString("departure").let(Dates::local)}"

        // optString turns a JSON null into the text "null", so that text is filtered out along
        // with blank labels.
        val pickup = o.optString("pickup_label").takeIf { it.isNotBlank() && it != "null" }
        holder.pickup.text = if (pickup != null) "Pickup: $pickup" else ""
        // Both the text and the visibility are set on every bind because holders are recycled;
        // otherwise a previous row's pickup would linger.
        holder.pickup.visibility = if (pickup != null) View.VISIBLE else View.GONE

        // Only the exact status "pending" shows the buttons. Any other status shows its label in
        // upper case, for example "accepted" becomes "ACCEPTED".
        val pending = o.getString("status") == "pending"
        holder.actions.visibility = if (pending) View.VISIBLE else View.GONE
        holder.done.visibility = if (pending) View.GONE else View.VISIBLE
        holder.done.text = o.getString("status").uppercase()
        // Listeners are reset on each bind so that a recycled holder reports the current row's
        // object, not an earlier one.
        holder.accept.setOnClickListener { onRespond(o, true) }
        holder.reject.setOnClickListener { onRespond(o, false) }
    }
}
