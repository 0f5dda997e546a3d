package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

/**
 * Camera focal lengths and principal point, in pixels of the camera image.
 */
data class Intrinsics(
    @SerializedName("fx")
    val fx: Float,
    @SerializedName("fy")
    val fy: Float,
    @SerializedName("cx")
    val cx: Float,
    @SerializedName("cy")
    val cy: Float
)
