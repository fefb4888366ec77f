/*
 * Turns the server's ISO timestamps into short local labels such as "Wed 2 Jan, 8:30 AM". It
 * parses with one fixed UTC format and prints with a format built fresh on each call.
 */
package `in`.dando.app

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object Dates {
    /**
     * Fixed to UTC, so "2030-01-02T03:00:00" always means 03:00 UTC; anything after the 19th
     * character, such as an offset, is cut off before parsing.
     */
    private val parse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * Built on each call so it follows the current default locale.
     */
    private val show: SimpleDateFormat
        get() = SimpleDateFormat("EEE d MMM, h:mm a", Locale.getDefault())

    /** Reads the first 19 characters of an ISO time as UTC and formats it in local time;
     *  returns an empty string when it cannot be parsed. */
    fun local(iso: String): String = try {
        // substring throws on input under 19 characters, which gives "".
        show.format(parse.parse(iso.substring(0, 19))!!)
    } catch (_: Exception) {
        ""
    }
}
