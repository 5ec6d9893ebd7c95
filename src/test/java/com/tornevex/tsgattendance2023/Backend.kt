package com.tornevex.tsgattendance2023

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The attendance server for the tests, one per Robolectric sandbox as ApiEndPoint is: it answers
 * by the path's last part and keeps what the app sent.
 */
object Backend {

    val answers = ConcurrentHashMap<String, MockResponse>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = request.path!!.substringBefore('?').substringAfterLast('/')
                return answers[name] ?: if (name.startsWith("getAbsen")) {
                    MockResponse().setBody("""{"kode":"0","pesan":"Belum Absen"}""")
                } else {
                    MockResponse().setResponseCode(404)
                }
            }
        }
        start()
        System.setProperty("tsg.server", url("/views/ImageUploader/").toString())
    }

    fun reset() {
        answers.clear()
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
        }
    }

    fun answer(name: String, json: String) {
        answers[name] = MockResponse().setBody(json)
    }

    /** The next request to a path that ends in name, or null when none comes in that time. */
    fun next(name: String, millis: Long = 10_000): RecordedRequest? {
        val end = System.currentTimeMillis() + millis
        while (true) {
            val request = server.takeRequest(maxOf(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
            if (request == null || request.path!!.substringBefore('?').endsWith(name)) return request
        }
    }

    /** The url-encoded fields of a request's body. */
    fun form(request: RecordedRequest): Map<String, String> = request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    /** Idles the main looper until the answers from the network threads have come. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
