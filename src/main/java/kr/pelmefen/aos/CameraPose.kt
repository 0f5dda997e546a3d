package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

/**
 * The 16 values of the camera pose matrix, column-major as Pose.toMatrix writes them.
 */
data class CameraPose(
    @SerializedName("matrix")
    val matrix: List<Float>
)
