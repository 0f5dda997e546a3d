/*
 * Launches MainActivity under Robolectric with the stubbed ARCore and ARSceneView classes, whose
 * frames are built from the shared Session.scene. Each test sets the scene before launch. runFor
 * then advances the paused main looper's clock so that the 33 ms frame loop and other delayed
 * posts run.
 */
package kr.pelmefen.aos

import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.google.ar.core.Config
import com.google.ar.core.Scene
import com.google.ar.core.Session
import io.github.sceneview.ar.ARSceneView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun defaultScene() {
        // Session.scene is a companion property shared by all tests, so a scene set by an earlier
        // test is replaced here.
        Session.scene = Scene()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun runFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun configuresTheArSession1200MsAfterStart() {
        val activity = launch()
        val button = activity.findViewById<Button>(R.id.measureButton)
        // The button is still disabled at 1100 ms; the next 100 ms reaches 1200 ms, by which time
        // the session has been configured.
        runFor(1100)
        assertFalse(button.isEnabled)
        runFor(100)
        assertEquals("측정 준비 완료", activity.findViewById<TextView>(R.id.statusText).text.toString())
        assertTrue(button.isEnabled)
        val session = activity.findViewById<ARSceneView>(R.id.arSceneView).session!!
        assertEquals(Config.DepthMode.AUTOMATIC, session.config!!.depthMode)
        assertEquals(Config.FocusMode.AUTO, session.config!!.focusMode)
    }

    @Test
    fun offersTheThreeFruits() {
        val adapter = launch().findViewById<Spinner>(R.id.fruitSpinner).adapter
        assertEquals(listOf("사과", "배", "딸기"), (0 until adapter.count).map { adapter.getItem(it) })
    }

    @Test
    fun showsTheMedianCentreDepthLeavingOutHoles() {
        // Two pixels in three are holes (0 mm); confidence 128 of 255 is 50 %.
        Session.scene = Scene(20, 20, IntArray(400) { if (it % 3 == 0) 812 else 0 }, IntArray(400) { 128 })
        // Of the 400 values, the 134 at indices divisible by 3 are 812 and the rest are 0. With
        // the holes left out, every remaining value is 812, so the median is 812; counting the
        // holes would give 0.
        val activity = launch()
        runFor(500)
        assertEquals("중앙 거리: 812 mm\n신뢰도: 50 %", activity.findViewById<TextView>(R.id.depthText).text.toString())
    }

    @Test
    fun closesTheDepthImageWhenConfidenceIsNotYetAvailable() {
        Session.scene = Scene(confidence = null)
        launch()
        runFor(1200)
        // An empty set means that every image acquired from the frames, the depth image included,
        // has been closed.
        assertEquals(emptySet<Any>(), Session.scene.openImages)
    }

    @Test
    fun asksForALoginWhenNoUserIsStored() {
        // Nothing is stored under UserInfo in a fresh test application, so no user is logged in.
        assertEquals("사용자: 로그인 필요", launch().findViewById<TextView>(R.id.userInfoText).text.toString())
    }
}
