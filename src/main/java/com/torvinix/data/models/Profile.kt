/*
 * User profile read by Gson from capitalised keys; every field is nullable, so callers must handle
 * any of them being absent.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class Profile(
    @SerializedName("FullName")
    val fullName: String?,
    @SerializedName("Position")
    val position: String?,
    @SerializedName("Email")
    val email: String?,
    @SerializedName("Phone")
    val phone: String?,
    @SerializedName("MobilePhone")
    val mobilePhone: String?,
    @SerializedName("Avatar")
    val avatar: String?
)
