package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

/**
 * Size of the depth map and the range of its valid millimetre values (0 when none is valid).
 */
data class DepthInfo(
    @SerializedName("width")
    val width: Int,
    @SerializedName("height")
    val height: Int,
    @SerializedName("min_mm")
    val minMm: Int,
    @SerializedName("max_mm")
    val maxMm: Int
)
