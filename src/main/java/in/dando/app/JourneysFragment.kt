/*
 * Shows the signed-in vendor's trips. It reloads them on every resume and on pull-to-refresh. A
 * load gets a Firebase ID token, sends a GET with it, and turns the JSON array into a list for
 * JourneyAdapter. Starting a trip opens LiveTripActivity, and cancelling asks first, posts the new
 * status and then reloads. Each network callback checks isAdded before touching views.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONArray
import org.json.JSONObject

class JourneysFragment : Fragment() {

    /**
     * The adapter lives as long as the fragment, and its row buttons call start and cancel below.
     */
    private val adapter = JourneyAdapter(::start, ::cancel)
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var empty: TextView

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
        i.inflate(R.layout.fragment_list, c, false)

    override fun onViewCreated(v: View, s: Bundle?) {
        v.findViewById<TextView>(R.id.listTitle).text = "My journeys"
        refresh = v.findViewById(R.id.refresh)
        empty = v.findViewById(R.id.empty)
        val list = v.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = adapter
        refresh.setOnRefreshListener { load() }
    }

    /**
     * Reloading on each resume shows status changes made elsewhere, such as after returning from a
     * live trip.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        // With no user, nothing loads and the spinner is left as it was.
        val user = FirebaseAuth.getInstance().currentUser ?: return
        refresh.isRefreshing = true
        // Passing false lets Firebase return its cached token unless it has expired.
        user.getIdToken(false).addOnSuccessListener { tok ->
            Api.request("GET", "/api/vendor/trips", null, tok.token) { code, text ->
                if (!isAdded) return@request
                refresh.isRefreshing = false
                if (code !in 200..299) {
                    // A code of -1 is shown as a lost connection, and any other non-2xx code is
                    // shown as is. The previous rows stay in the list.
                    empty.text = if (code == -1) "No connection.\nPull down to retry." else "Error ($code)"
                    empty.visibility = View.VISIBLE
                    return@request
                }
                val l = JSONArray(text).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                adapter.submit(l)
                // The text is reset here so an earlier error message is replaced, but it is shown
                // only when the list is empty.
                empty.text = "No journeys yet.\nPublish one from the Publish tab."
                empty.visibility = if (l.isEmpty()) View.VISIBLE else View.GONE
            }
        }.addOnFailureListener {
            if (!isAdded) return@addOnFailureListener
            refresh.isRefreshing = false
            empty.text = "No connection.\nPull down to retry."; empty.visibility = View.VISIBLE
        }
    }

    private fun start(j: JSONObject) {
        startActivity(
            Intent(requireContext(), LiveTripActivity::class.java)
                .putExtra("tripId", j.getInt("id"))
                .putExtra("route", "${j.getString("origin")}  >  ${j.getString("destination")}")
        )
    }

    private fun cancel(j: JSONObject) {
        // This count comes from the bookings field, not from the seat numbers shown in the row.
        val booked = j.optInt("bookings")
        val msg = if (booked > 0) "$booked passenger booking(s) will be affected. Please call them." else "The journey will be removed from search."
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Cancel this trip?")
            .setMessage(msg)
            .setNegativeButton("Keep", null)
            .setPositiveButton("Cancel trip") { _, _ -> setStatus(j.getInt("id"), "cancelled") }
            .show()
    }

    /**
     * A successful update reloads the list so the row shows its new status. A failure shows the
     * code in a snackbar, but only while the view still exists. With no signed-in user, nothing is
     * sent.
     */
    private fun setStatus(id: Int, status: String) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { tok ->
            Api.request("POST", "/api/trips/$id/status", JSONObject().put("status", status), tok.token) { code, _ ->
                if (!isAdded) return@request
                if (code in 200..299) load() else view?.let {
                    Snackbar.make(it, "Could not update ($code)", Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }
}
