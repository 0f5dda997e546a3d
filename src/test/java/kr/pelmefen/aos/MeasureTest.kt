/*
 * Runs the whole measurement path. MainActivity builds a MeasurementRequest from the frames of
 * Session.scene and posts it to StandInServer, which finds the object in the depth map and draws
 * its box. The activity then shows the answer in its status text, as a toast, or by opening
 * ResultImageActivity. The measure helper waits out the 1200 ms of AR setup, picks a spinner
 * entry, clicks, and pumps the looper until the button is enabled again. The scene is reset before
 * each test and the server is stopped after it.
 */
package kr.pelmefen.aos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.ar.core.Scene
import com.google.ar.core.Session
import com.google.gson.JsonParser
import io.github.sceneview.ar.ARSceneView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeasureTest {
    private val server = startServer()

    @Before
    fun defaultScene() {
        Session.scene = Scene()
    }

    @After
    fun stopServer() = server.stop()

    /** Starts MainActivity, waits for the AR setup, picks the fruit and presses measure. */
    private fun measure(fruit: Int = 0): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 1200 ms is the delay after which MainActivityTest finds the session configured and the
        // button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        activity.findViewById<Spinner>(R.id.fruitSpinner).setSelection(fruit)
        val button = activity.findViewById<Button>(R.id.measureButton)
        button.performClick()
        waitFor { button.isEnabled }
        return activity
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    @Test
    fun measuresAndOpensTheResultScreen() {
        // Index 1 is the second spinner entry, "배", as the request check below expects.
        val activity = measure(fruit = 1)
        val request = JsonParser.parseString(server.lastRequest).asJsonObject
        assertEquals("배", request["object_type"].asString)
        // The default scene's centre pixel lies inside the 400 mm disc.
        assertEquals(400, request["center_depth_mm"].asInt)
        // 160×120 pixels at 2 bytes each (DEPTH16) make 38,400 bytes; the confidence map has 1
        // byte a pixel, so 19,200.
        assertEquals(160 * 120 * 2, Base64.decode(request["depth_image"].asString, 0).size)
        assertEquals(160 * 120, Base64.decode(request["confidence_map"].asString, 0).size)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ResultImageActivity::class.java.name, started.component!!.className)
        assertNotNull(BitmapFactory.decodeFile(started.getStringExtra("image_path")))
        // With a picture the size of the depth map, the disc spans x 66..94, which is 29 px. The
        // width is then 29 × 400 / 150 / 10 ≈ 7.7 cm.
        assertTrue(activity.status(), activity.status().startsWith("배: 가로 "))
    }

    @Test
    fun sendsAnOutOfRangeCentreDepthAs300AndReportsNoObject() {
        // Every pixel is at 5000 mm. With 300 sent, the server keeps only pixels in 240..360 mm,
        // finds none and answers with success false.
        Session.scene = Scene(depthMm = IntArray(160 * 120) { 5000 })
        val activity = measure()
        assertEquals(300, JsonParser.parseString(server.lastRequest).asJsonObject["center_depth_mm"].asInt)
        assertEquals("측정 실패", activity.status())
    }

    @Test
    fun reportsHttpAndNetworkFailures() {
        // "/none/measure" matches neither of the server's contexts, so the answer is 404.
        pointAt("http://127.0.0.1:${server.port}/none")
        measure()
        assertEquals("서버 오류: 404", ShadowToast.getTextOfLatestToast())
        server.stop()
        // The server is stopped, so the connection fails and the exception's message is shown.
        pointAt("http://127.0.0.1:${server.port}/api")
        measure()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("서버 통신 실패"))
        val empty = startEmptyServer()
        // A 200 answer without a body leaves the status at its ready text.
        assertEquals("측정 준비 완료", measure().status())
        assertEquals("서버 오류: 200", ShadowToast.getTextOfLatestToast())
        empty.stop(0)
    }

    @Test
    fun refusesWithoutSessionOrDepth() {
        // With no depth map, acquireRawDepthImage16Bits throws NotYetAvailableException, so
        // nothing is sent.
        Session.scene = Scene(depthMm = null)
        val activity = measure()
        assertEquals("Depth 이미지 준비 안됨. 잠시 후 다시 시도.", ShadowToast.getTextOfLatestToast())
        // destroy stops the frame loop and drops the session, so the next click finds no session.
        activity.findViewById<ARSceneView>(R.id.arSceneView).destroy()
        activity.findViewById<Button>(R.id.measureButton).performClick()
        assertEquals("AR 세션이 준비되지 않았습니다.", ShadowToast.getTextOfLatestToast())
        // Neither refused click reached the server.
        assertEquals(null, server.lastRequest)
    }

    @Test
    fun resultScreenShowsTheImageFile() {
        val file = File.createTempFile("result", ".png")
        // A 7×5 PNG, so the displayed bitmap can be matched by its size.
        file.outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent().putExtra("image_path", file.path)
        val activity = Robolectric.buildActivity(ResultImageActivity::class.java, intent).setup().get()
        val shown = (activity.findViewById<ImageView>(R.id.resultImage).drawable as BitmapDrawable).bitmap
        assertEquals(7 to 5, shown.width to shown.height)
    }
}
