// Stand-in for SceneView's ARSceneView (io.github.sceneview.ar), a renderer that isn't served
// here: a SurfaceView that owns the stand-in ARCore Session, draws the camera picture of its
// scene and calls the onSessionUpdated listener once a frame (every 33 ms) while attached.
package io.github.sceneview.ar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceView
import com.google.ar.core.Frame
import com.google.ar.core.Session

class ARSceneView(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs) {

    class PlaneRenderer {
        var isVisible = true
    }

    var session: Session? = Session()
        private set
    val planeRenderer = PlaneRenderer()
    private var onSessionUpdated: ((Session, Frame) -> Unit)? = null

    private val frameLoop = object : Runnable {
        override fun run() {
            val session = session ?: return
            onSessionUpdated?.invoke(session, session.update())
            postDelayed(this, 33)
        }
    }

    init {
        setWillNotDraw(false)
    }

    fun setOnSessionUpdated(listener: (Session, Frame) -> Unit) {
        onSessionUpdated = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post(frameLoop)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(frameLoop)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(Session.scene.picture, null, Rect(0, 0, width, height), null)
    }

    fun destroy() {
        removeCallbacks(frameLoop)
        session = null
    }
}
