package kr.pelmefen.aos

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.StandInServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Starts the server stand-in on a free port and points the "server_url" setting at it. */
fun startServer(): StandInServer = StandInServer(0).also { pointAt("http://127.0.0.1:${it.port}/api") }

/** Starts a server that answers every request with 200 and no body, and points the setting at it. */
fun startEmptyServer(): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    // Length -1 sends the headers with no body.
    createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
    start()
    // No /api suffix: context "/" answers every path.
    pointAt("http://127.0.0.1:${address.port}")
}

fun pointAt(base: String) {
    // commit writes at once, so the next request already sees the new address.
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("server_url", base).commit()
}

/** Runs the main looper until done() holds, while worker threads talk to the server. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        // Runs the runOnUiThread work the worker threads have posted.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
