/*
 * Drives LoginActivity under Robolectric against the StandInServer that startServer launches on a
 * free port and points the server_url setting at. Each test fills the fields and clicks through
 * logIn. It then uses waitFor to pump the main looper until the worker thread's answer has been
 * handled.
 */
package kr.pelmefen.aos

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which
     * stopServer stops.
     */
    private val server = startServer()
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @After
    fun stopServer() = server.stop()

    private fun logIn(id: String, pw: String) {
        activity.findViewById<EditText>(R.id.idInput).setText(id)
        activity.findViewById<EditText>(R.id.pwInput).setText(pw)
        activity.findViewById<Button>(R.id.loginButton).performClick()
    }

    @Test
    fun knownUserOpensTheMainScreenShowingThem() {
        logIn("farmer", "apple123")
        // finish() after a successful login is the sign that the answer was handled.
        waitFor { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A fresh MainActivity is expected to show the LoginData that the login just stored
        // through UserInfo.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("사용자: 김농부 (farmer)", main.findViewById<TextView>(R.id.userInfoText).text.toString())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        logIn("farmer", "pear456")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("아이디 또는 비밀번호가 맞지 않습니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(UserInfo.isLoggedIn(RuntimeEnvironment.getApplication()))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyAnswerIsAServerError() {
        // Re-points server_url at a server that answers 200 with no body; the StandInServer is
        // still stopped by stopServer.
        val empty = startEmptyServer()
        logIn("farmer", "apple123")
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("서버 오류: 200", ShadowToast.getTextOfLatestToast())
        empty.stop(0)
    }

    @Test
    fun emptyPasswordSendsNothing() {
        logIn("farmer", "")
        // Checked without waiting, because the empty-field check runs synchronously inside the
        // click.
        assertEquals("아이디와 비밀번호를 입력하세요.", ShadowToast.getTextOfLatestToast())
        assertNull(server.lastRequest)
    }
}
