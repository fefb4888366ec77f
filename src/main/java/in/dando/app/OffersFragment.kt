/*
 * Shows the vendor's incoming passenger offers in a pull-to-refresh list and lets them accept or
 * decline each one. load fetches a Firebase ID token, GETs the offers, sorts pending ones first
 * and hands them to OfferAdapter. The adapter's buttons call respond, which PATCHes the chosen
 * action, shows a Snackbar and then calls load, so the list picks up the new status. The
 * empty-state text also serves as the error display. Both network callbacks return early once the
 * fragment is no longer added, because they touch its views.
 */
package `in`.dando.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth

import org.json.JSONArray
import org.json.JSONObject

class OffersFragment : Fragment() {

    /**
     * The adapter is built when the fragment is constructed, before any view exists, with respond
     * bound as its callback.
     */
    private val adapter = OfferAdapter(::respond)
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var empty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? =
        inflater.inflate(R.layout.fragment_list, container, false)

    override fun onViewCreated(view: View, state: Bundle?) {
        view.findViewById<TextView>(R.id.listTitle).text = "Passenger requests"
        refresh = view.findViewById(R.id.refresh)
        empty = view.findViewById(R.id.empty)
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        refresh.setOnRefreshListener { load() }
        load()
    }

    private fun load() {
        // With no signed-in user this returns without showing a spinner or a message.
        val u = FirebaseAuth.getInstance().currentUser ?: return
        refresh.isRefreshing = true
        // With false, Firebase returns the cached token unless it has expired.
        u.getIdToken(false).addOnSuccessListener { tok ->
            Api.request("GET", "/api/vendor/offers", null, tok.token) { code, text ->
                if (!isAdded) return@request
                refresh.isRefreshing = false
                if (code !in 200..299) {
                    // A code of -1 is treated as no connection; any other non-2xx code is shown as
                    // is, for example "Error (500)". The adapter keeps its previous rows.
                    empty.text = if (code == -1) "No connection.\nPull down to retry." else "Error ($code)"
                    empty.visibility = View.VISIBLE
                    return@request
                }
                // JSONArray throws if the body is not a JSON array, and nothing here catches it.
                val arr = JSONArray(text)
                // Pending offers first
                val items = (0 until arr.length()).map { arr.getJSONObject(it) }
                    .sortedBy { if (it.getString("status") == "pending") 0 else 1 }
                // sortedBy is stable, so the server's order is kept within the pending offers and
                // within the rest.
                adapter.submit(items)
                // The text is set on every success but only becomes visible when the list is
                // empty.
                empty.text = "No requests yet.\nPassengers' price offers and pickup requests appear here."
                empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            }
        }.addOnFailureListener {
            // This runs when fetching the token fails, not when the request fails.
            if (!isAdded) return@addOnFailureListener
            refresh.isRefreshing = false
            empty.text = "No connection.\nPull down to retry."; empty.visibility = View.VISIBLE
        }
    }

    private fun respond(offer: JSONObject, accept: Boolean) {
        // With no signed-in user the ?. chain stops and nothing happens, and no message is shown.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { tok ->
            Api.request("PATCH", "/api/offers/${offer.getInt("id")}",
                JSONObject().put("action", if (accept) "accept" else "reject"), tok.token) { code, _ ->
                if (!isAdded) return@request
                val msg = when {
                    code in 200..299 -> if (accept) "Accepted. The seat is booked for the passenger."
                                        else "Declined."
                    // A 409 response is reported as a seat shortage.
                    code == 409 -> "Not enough seats left to accept this."
                    code == -1 -> "No connection. Try again."
                    else -> "Could not respond ($code)"
                }
                // The view can be null while the fragment is still added; in that case the
                // Snackbar is skipped.
                view?.let { Snackbar.make(it, msg, Snackbar.LENGTH_LONG).show() }
                // The list is reloaded after every outcome, including errors, so the shown
                // statuses follow the server.
                load()
            }
        }
    }
}
