/*
 * Sends one HTTP request to the backend and hands the outcome back on the main thread. request
 * builds the URL from the dando.api system property, or from BuildConfig.API_BASE when that
 * property is unset. It reads the property on every call, so the base can change between requests.
 * The call is enqueued on one shared OkHttpClient. Either the status and body, or -1 and "", is
 * then posted through the main-looper Handler.
 */
package `in`.dando.app

import android.os.Handler
import android.os.Looper
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The app's backend. The base is BuildConfig.API_BASE unless the system property dando.api names
 * another, such as the stub API on this machine. OkHttp, since HttpURLConnection refuses PATCH.
 */
object Api {
    /**
     * One client serves every call, so all requests share its connection pool and threads.
     */
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())

    /** Calls back on the main thread with the HTTP status and body, or -1 and "" without a connection. */
    fun request(method: String, path: String, body: JSONObject?, token: String?, cb: (Int, String) -> Unit) {
        val req = Request.Builder()
            .url((System.getProperty("dando.api") ?: BuildConfig.API_BASE) + path)
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
        if (token != null) req.header("Authorization", "Bearer $token")
        client.newCall(req.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { cb(-1, "") }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body is read; a missing body reads as "", so
                // the callback never gets null.
                val text = response.use { it.body?.string().orEmpty() }
                // The status is captured here on the OkHttp thread and only delivered later on the
                // main thread.
                main.post { cb(response.code, text) }
            }
        })
    }
}
