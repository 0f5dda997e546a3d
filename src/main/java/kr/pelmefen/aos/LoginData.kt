/*
 * User record inside a login reply; every field is nullable, so a key absent from the JSON stays
 * null.
 */
package kr.pelmefen.aos

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("user_key")
    val userKey: String?,
    @SerializedName("id")
    val id: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("phone")
    val phone: String?,
    @SerializedName("session_id")
    val sessionId: String?
)
