package kr.pelmefen.aos

import android.content.Context

/**
 * The server's base address, setting "server_url" in SharedPreferences "settings", followed by path.
 */
fun Context.serverAddress(path: String): String =
    getSharedPreferences("settings", Context.MODE_PRIVATE).getString("server_url", "https://app.example/api") + path
