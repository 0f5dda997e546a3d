/*
 * Measurement reply: a success flag, an optional message and result image, and a nullable list of
 * per-object measurements.
 */
package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

data class MeasurementResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String?,
    @SerializedName("result_image")
    val resultImage: String?,
    @SerializedName("measurements")
    val measurements: List<ObjectMeasurement>?
)
