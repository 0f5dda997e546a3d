package kr.pelmefen.aos

import android.content.Context
import com.google.gson.Gson

/**
 * The logged-in user: the LoginData of the last successful login, kept in SharedPreferences.
 */
object UserInfo {
    private const val PREFS = "user_info"
    private const val KEY_LOGIN_DATA = "login_data"

    fun saveLoginData(context: Context, data: LoginData) {
        // apply writes to disk in the background; the value can be read at once in this process.
        prefs(context).edit().putString(KEY_LOGIN_DATA, Gson().toJson(data)).apply()
    }

    fun isLoggedIn(context: Context): Boolean = getLoginData(context) != null

    /** The user's name and id, e.g. "김농부 (farmer)". */
    fun getUserInfoSummary(context: Context): String {
        // Empty text when no login is stored.
        val data = getLoginData(context) ?: return ""
        return "${data.name} (${data.id})"
    }

    private fun getLoginData(context: Context): LoginData? =
        prefs(context).getString(KEY_LOGIN_DATA, null)?.let { Gson().fromJson(it, LoginData::class.java) }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
