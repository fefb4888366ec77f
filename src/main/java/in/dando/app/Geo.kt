/*
 * Wraps Android location and geocoding behind callbacks that run on the main thread. current asks
 * once for a fix from the first enabled provider. label and find both go through lookup, which
 * uses the listener Geocoder API on Android 13 and up, or the blocking API on a worker thread
 * before that. In both cases lookup posts only the first address, or null, back through the main
 * Handler. One Geocoder is built lazily from the application context and reused by every lookup.
 */
package `in`.dando.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.io.IOException
import kotlin.concurrent.thread

/** The device's location and place names, through Android's LocationManager and Geocoder. Callbacks run on the main thread. */
object Geo {
    /**
     * hasPermission counts either grant as enough, so a user who allowed only coarse location
     * still gets fixes.
     */
    val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private val main = Handler(Looper.getMainLooper())
    private var geocoder: Geocoder? = null

    /**
     * Built from the application context, so the cached Geocoder never holds on to an Activity.
     */
    fun geocoder(ctx: Context) = geocoder ?: Geocoder(ctx.applicationContext).also { geocoder = it }

    fun hasPermission(ctx: Context) =
        PERMISSIONS.any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /** A current fix from GPS, else the network; null when location is off, not allowed or not found. */
    fun current(ctx: Context, cb: (Location?) -> Unit) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        // GPS is tried before network; with neither enabled, the callback gets null at once and no
        // fix is asked for.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return cb(null)
        try {
            // With a null CancellationSignal the request cannot be cancelled, and the executor
            // delivers the fix on the main thread.
            LocationManagerCompat.getCurrentLocation(lm, provider, null as CancellationSignal?, ContextCompat.getMainExecutor(ctx)) { cb(it) }
        } catch (e: SecurityException) {
            // Missing permission is reported to the caller exactly like having no fix.
            cb(null)
        }
    }

    /** The name of a point: its area, town or address, else its coordinates. */
    fun label(ctx: Context, lat: Double, lng: Double, cb: (String) -> Unit) =
        lookup(ctx, { getFromLocation(lat, lng, 1, it) }, { getFromLocation(lat, lng, 1) }) { a ->
            cb(a?.run { subLocality ?: locality ?: getAddressLine(0) } ?: "%.4f, %.4f".format(lat, lng))
        }

    /** The first place a name finds, under that name; null when none. */
    fun find(ctx: Context, text: String, cb: (Place?) -> Unit) =
        lookup(ctx, { getFromLocationName(text, 1, it) }, { getFromLocationName(text, 1) }) { a ->
            cb(a?.let { Place(it.latitude, it.longitude, text) })
        }

    /** Android 13 and up answer through a listener; before, the call blocks, so it runs on a thread. */
    @Suppress("DEPRECATION")
    private fun lookup(
        ctx: Context,
        ask: Geocoder.(Geocoder.GeocodeListener) -> Unit,
        askBlocking: Geocoder.() -> List<Address>?,
        cb: (Address?) -> Unit
    ) {
        val g = geocoder(ctx)
        // ask and askBlocking carry the same query in both API shapes, so label and find share
        // this one dispatch.
        if (Build.VERSION.SDK_INT >= 33) g.ask(object : Geocoder.GeocodeListener {
            override fun onGeocode(found: MutableList<Address>) { main.post { cb(found.firstOrNull()) } }
            override fun onError(message: String?) { main.post { cb(null) } }
        }) else thread {
            // An IOException from the blocking call becomes null, the same as finding nothing.
            val found = try { g.askBlocking()?.firstOrNull() } catch (e: IOException) { null }
            main.post { cb(found) }
        }
    }
}
