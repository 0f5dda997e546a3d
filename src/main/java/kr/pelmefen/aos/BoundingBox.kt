package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

/**
 * Top-left corner and size of a measured object, in pixels of the result image.
 */
data class BoundingBox(
    @SerializedName("x")
    val x: Int,
    @SerializedName("y")
    val y: Int,
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int
)
