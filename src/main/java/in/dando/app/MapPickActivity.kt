/*
 * Lets the user choose a point by moving an osmdroid map under a pin fixed at its centre. The Pick
 * contract passes in a title and an optional start place, and returns the confirmed Place, or
 * null. The locate button, the name search and the start place all move the map by setting its
 * centre. Each settled scroll, by hand or by moveTo, has Geo.label rename the centre in the label.
 * Confirm names the centre once more and finishes with that Place as the result.
 */
package `in`.dando.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import java.io.File
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

// Picks a place with the pin fixed at the map's centre: search a name, go to my location, or move the map.
class MapPickActivity : AppCompatActivity() {

    /** (title, place to open at or null) to the picked place, or null when backed out. */
    class Pick : ActivityResultContract<Pair<String, Place?>, Place?>() {
        /**
         * Place is Serializable, so it travels as a Serializable extra; a null start place is put
         * as null.
         */
        override fun createIntent(context: Context, input: Pair<String, Place?>) =
            Intent(context, MapPickActivity::class.java).putExtra("title", input.first).putExtra("place", input.second)

        @Suppress("DEPRECATION")
        override fun parseResult(resultCode: Int, intent: Intent?) =
            if (resultCode == RESULT_OK) intent?.getSerializableExtra("place") as Place? else null
    }

    private lateinit var map: MapView
    private lateinit var label: TextView

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView inflates the MapView. Tiles are cached under the app's cache
        // directory, and the package name is sent as the user agent.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            osmdroidTileCache = File(cacheDir, "osmdroid/tiles")
        }
        setContentView(R.layout.activity_map_pick)
        findViewById<TextView>(R.id.heading).text = intent.getStringExtra("title")
        label = findViewById(R.id.label)
        map = findViewById(R.id.map)
        map.setMultiTouchControls(true)
        map.controller.setZoom(15.0)
        // Names the centre once the map has settled, whether moved by hand or by moveTo.
        map.addMapListener(DelayedMapListener(object : MapListener {
            // DelayedMapListener passes on only the last event of a burst. Zoom events are
            // ignored, so zooming alone never renames the centre.
            override fun onScroll(event: ScrollEvent?) = true.also { name() }
            override fun onZoom(event: ZoomEvent?) = false
        }))

        val start = intent.getSerializableExtra("place") as Place?
        if (start != null) {
            moveTo(start.lat, start.lng)
        } else {
            // No place yet: my location if there is one, else New Delhi.
            moveTo(28.6139, 77.2090)
            // The fallback centre shows at once; a fix that arrives later moves the map there, and
            // a null fix leaves it in place.
            Geo.current(this) { loc -> loc?.let { moveTo(it.latitude, it.longitude) } }
        }

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.me).setOnClickListener {
            Geo.current(this) { loc ->
                if (loc != null) moveTo(loc.latitude, loc.longitude)
                else Snackbar.make(map, "No GPS fix. Move the map to your place.", Snackbar.LENGTH_LONG).show()
            }
        }
        findViewById<EditText>(R.id.search).setOnEditorActionListener { v, _, _ ->
            val text = v.text.toString().trim()
            // Empty text searches nothing; the editor action is reported handled either way.
            if (text.isNotEmpty()) Geo.find(this, text) { p ->
                if (p != null) moveTo(p.lat, p.lng)
                else Snackbar.make(map, "Nothing found for \"$text\"", Snackbar.LENGTH_LONG).show()
            }
            true
        }
        // The result is named afresh, so it matches the point even while the label is still loading.
        findViewById<View>(R.id.confirm).setOnClickListener {
            val c = map.mapCenter
            // The screen closes only once the name arrives. The name falls back to coordinates
            // such as "12.5000, 76.9000" when no address is found.
            Geo.label(this, c.latitude, c.longitude) { name ->
                setResult(RESULT_OK, Intent().putExtra("place", Place(c.latitude, c.longitude, name)))
                finish()
            }
        }
    }

    private fun moveTo(lat: Double, lng: Double) = map.controller.setCenter(GeoPoint(lat, lng))

    private fun name() {
        val c = map.mapCenter
        Geo.label(this, c.latitude, c.longitude) { label.text = it }
    }
}
