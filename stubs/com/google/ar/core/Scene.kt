// Part of the ARCore stand-in (not an ARCore class): the plain scene that its frames are made of.
package com.google.ar.core

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.hypot

/**
 * A width x height depth map in mm and confidence (0..255), one value per pixel row by row, each
 * null while not yet available; the camera's intrinsics and its pose (a column-major 4x4 matrix);
 * and the camera picture, by default the depth map drawn with what is nearer than 1 m in red.
 * The default scene is a fruit 400 mm away, 30 px across, before a wall at 1500 mm.
 */
class Scene(
    val width: Int = 160,
    val height: Int = 120,
    val depthMm: IntArray? = IntArray(width * height) { i ->
        if (hypot(i % width - width / 2.0, i / width - height / 2.0) < 15) 400 else 1500
    },
    val confidence: IntArray? = IntArray(width * height) { 230 },
    val focalLength: FloatArray = floatArrayOf(150f, 150f),
    val principalPoint: FloatArray = floatArrayOf(width / 2f, height / 2f),
    val pose: FloatArray = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f),
    picture: Bitmap? = null
) {
    /** The images acquired from this scene's frames and not yet closed. */
    val openImages: MutableSet<Image> = ConcurrentHashMap.newKeySet()

    val picture: Bitmap by lazy {
        picture ?: Bitmap.createBitmap(IntArray(width * height) { i ->
            if ((depthMm?.get(i) ?: 0) in 1 until 1000) Color.RED else Color.GRAY
        }, width, height, Bitmap.Config.ARGB_8888)
    }
}
