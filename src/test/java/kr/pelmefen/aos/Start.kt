package kr.pelmefen.aos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The start, not a test (README: mvn -q test -Dtest=Start): with Robolectric as the host and the
 * server stand-in on 127.0.0.1, launches the app's launcher activity as a phone would, prints the
 * texts of its visible views, saves a picture of the screen as target/start.png and stops.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val server = startServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The launcher is whichever activity the manifest marks for launch, as on a phone.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            // setup() runs create, start, resume and the first layout, so the views have sizes to
            // draw.
            val screen = Robolectric.buildActivity(launcher, launch).setup().get().window.decorView
            println("${launcher.simpleName}, server stand-in on http://127.0.0.1:${server.port}/api")
            printTexts(screen)
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: target/start.png")
        } finally {
            // The server is stopped even when launching or drawing fails.
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        // Hidden views are skipped together with their children.
        if (!view.isShown) return
        // An empty field prints its hint instead.
        if (view is TextView) println("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
