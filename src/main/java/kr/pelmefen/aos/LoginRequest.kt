/*
 * Login credentials, serialized by Gson under the JSON keys id and pw.
 */
package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("id")
    val id: String,
    @SerializedName("pw")
    val pw: String
)
