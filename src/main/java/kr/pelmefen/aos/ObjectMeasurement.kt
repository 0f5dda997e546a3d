/*
 * One measured object: its id, its width and height in centimetres, and its bounding box.
 */
package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

data class ObjectMeasurement(
    @SerializedName("object_id")
    val objectId: String,
    @SerializedName("width_cm")
    val widthCm: Float,
    @SerializedName("height_cm")
    val heightCm: Float,
    @SerializedName("bounding_box")
    val boundingBox: BoundingBox
)
