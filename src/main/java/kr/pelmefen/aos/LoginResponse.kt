/*
 * Login reply: a success flag, an optional message, and the user record under data.
 */
package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("message")
    val message: String?,
    @SerializedName("data")
    val data: LoginData?
)
