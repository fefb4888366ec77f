/*
 * Runs while a live trip shares its location. Each start registers this service for GPS updates.
 * Each update posts the point, with the signed-in user's id token, to that trip's location
 * endpoint. tripId is replaced on every start, so the latest start decides which trip receives the
 * points.
 */
package `in`.dando.app

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

// Shares the driver's location on a live trip: each update from the LocationManager is posted for
// the trip id it was started with, until the service is stopped.
class LocationShareService : Service(), LocationListener {
    private var tripId = 0

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        tripId = intent?.getIntExtra("tripId", 0) ?: 0
        val lm = getSystemService(LocationManager::class.java)
        // Removing the old registration first means a repeated start never leaves this listener
        // registered twice.
        lm.removeUpdates(this)
        try {
            // Updates come at most every 10 000 ms and only after 20 m of movement.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 20f, this)
        } catch (e: SecurityException) {
            stopSelf()
        }
        // If the system kills the service, it is restarted with the same intent, so the trip id is
        // restored.
        return START_REDELIVER_INTENT
    }

    override fun onLocationChanged(location: Location) {
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener { tok ->
            val body = JSONObject().put("lat", location.latitude).put("lng", location.longitude)
            Api.request("POST", "/api/trips/$tripId/location", body, tok.token) { _, _ -> }
        }
    }

    override fun onDestroy() {
        getSystemService(LocationManager::class.java).removeUpdates(this)
        super.onDestroy()
    }
}
