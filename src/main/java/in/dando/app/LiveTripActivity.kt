/*
 * Runs the screen for a trip under way. On open it posts status "live" and, once the backend
 * accepts that, starts sharing the location, asking for permission first if none is granted. share
 * is the one place that starts or stops LocationShareService, and it keeps the button text, state
 * line and dot in step with the sharing flag. setStatus sends a status change with the user's id
 * token and runs its follow-up only on a 2xx answer.
 */
package `in`.dando.app

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

// A trip under way: opening it puts the trip live and shares the location until paused or completed.
class LiveTripActivity : AppCompatActivity() {
    private var tripId = 0
    private var sharing = false
    private lateinit var state: TextView
    private lateinit var toggle: MaterialButton

    /**
     * One granted permission is enough to share; refusing both leaves sharing off and says so.
     */
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        if (perms.values.any { it }) share(true) else state.text = "Location not allowed, so it is not shared."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        tripId = intent.getIntExtra("tripId", 0)
        findViewById<TextView>(R.id.heading).text = intent.getStringExtra("route")
        state = findViewById(R.id.state)
        toggle = findViewById(R.id.toggle)
        findViewById<MaterialButton>(R.id.back).setOnClickListener { finish() }
        toggle.setOnClickListener { share(!sharing) }
        findViewById<MaterialButton>(R.id.complete).setOnClickListener {
            // Sharing stops and the screen closes only after the server accepts "completed"; on
            // failure, sharing stays as it was.
            setStatus("completed") { share(false); finish() }
        }
        // Shows the not-sharing state while the "live" request is still out; sharing only begins
        // in that request's callback.
        share(false)
        setStatus("live") { if (Geo.hasPermission(this)) share(true) else askLocation.launch(Geo.PERMISSIONS) }
    }

    private fun share(on: Boolean) {
        val i = Intent(this, LocationShareService::class.java).putExtra("tripId", tripId)
        if (on) startService(i) else stopService(i)
        sharing = on
        toggle.text = if (on) "Pause sharing" else "Share my location"
        state.text = if (on) "Live: passengers see where you are" else "Location not shared"
        findViewById<ImageView>(R.id.liveDot).setImageResource(if (on) R.drawable.dot_green else R.drawable.dot_red)
    }

    private fun setStatus(status: String, then: () -> Unit) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { tok ->
            Api.request("POST", "/api/trips/$tripId/status", JSONObject().put("status", status), tok.token) { code, _ ->
                if (isFinishing) return@request
                if (code in 200..299) then()
                else Snackbar.make(state, if (code == -1) "No connection. Try again." else "Could not update ($code)", Snackbar.LENGTH_LONG).show()
            }
        }
    }
}
