/*
 * Carries one capture for measurement: RGB and depth images as strings, plus depth metadata,
 * camera intrinsics, and the depth and confidence at the image center, under snake_case JSON keys.
 */
package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

/**
 * Fields marked Optional may be null; objectType is paper unless the caller passes another value.
 */
data class MeasurementRequest(
    @SerializedName("rgb_image")
    val rgbImage: String,
    @SerializedName("depth_image")
    val depthImage: String,
    @SerializedName("depth_info")
    val depthInfo: DepthInfo,
    @SerializedName("intrinsics")
    val intrinsics: Intrinsics,
    @SerializedName("center_depth_mm")
    val centerDepthMm: Int,
    @SerializedName("center_confidence")
    val centerConfidence: Int,
    @SerializedName("confidence_map")
    val confidenceMap: String?,              // Optional
    @SerializedName("camera_pose")
    val cameraPose: CameraPose?,             // Optional
    @SerializedName("device_model")
    val deviceModel: String?,                // Optional
    @SerializedName("timestamp_ms")
    val timestampMs: Long?,                  // Optional
    @SerializedName("object_type")
    val objectType: String = "paper"
)
