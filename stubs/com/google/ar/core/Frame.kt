// Stand-in for ARCore's Frame, Camera, CameraIntrinsics and Pose: one look at Session.scene.
// With no depth in the scene, the depth and confidence images throw NotYetAvailableException, as
// does the confidence image with no confidence.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Frame(private val scene: Scene) {
    val camera = Camera(scene)

    fun acquireRawDepthImage16Bits(): Image =
        SceneImage(scene, scene.depthMm ?: throw NotYetAvailableException(), 2)

    fun acquireRawDepthConfidenceImage(): Image =
        SceneImage(scene, scene.depthMm?.let { scene.confidence } ?: throw NotYetAvailableException(), 1)
}

class Camera(scene: Scene) {
    val imageIntrinsics = CameraIntrinsics(scene.focalLength, scene.principalPoint)
    val displayOrientedPose = Pose(scene.pose)
}

class CameraIntrinsics(val focalLength: FloatArray, val principalPoint: FloatArray)

/**
 * toMatrix copies the scene's 16 values as given; ARCore's Pose builds them from its translation
 * and rotation.
 */
class Pose(private val matrix: FloatArray) {
    fun toMatrix(dest: FloatArray, offset: Int) {
        matrix.copyInto(dest, offset)
    }
}

/** One plane of little-endian values, 2 bytes (DEPTH16) or 1 byte (Y8) a pixel. */
private class SceneImage(private val scene: Scene, values: IntArray, private val bytes: Int) : Image() {
    private val plane = object : Plane() {
        private val buffer = ByteBuffer.allocate(values.size * bytes).order(ByteOrder.LITTLE_ENDIAN)

        init {
            values.forEach { if (bytes == 2) buffer.putShort(it.toShort()) else buffer.put(it.toByte()) }
            buffer.rewind()
        }

        override fun getRowStride() = scene.width * bytes
        override fun getPixelStride() = bytes
        override fun getBuffer() = buffer
    }

    init {
        scene.openImages.add(this)
    }

    override fun getFormat() = if (bytes == 2) ImageFormat.DEPTH16 else ImageFormat.Y8
    override fun getWidth() = scene.width
    override fun getHeight() = scene.height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() {
        scene.openImages.remove(this)
    }
}
