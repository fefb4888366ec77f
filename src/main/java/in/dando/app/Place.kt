package `in`.dando.app

import java.io.Serializable

/** A point on the map with the name shown for it. */
data class Place(val lat: Double, val lng: Double, val label: String) : Serializable
