package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

/**
 * Body of the password-grant token response; only the token and its type are read.
 */
data class OAuthResult(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    val tokenType: String
)
