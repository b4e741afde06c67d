/*
 * A required type code and value pair, written by Gson as Type and Value.
 */
package com.torvinix.data.models.apiRequestModels

import com.google.gson.annotations.SerializedName

data class Filter(
    @SerializedName("Type") val type: Int,
    @SerializedName("Value") val value: String
)
