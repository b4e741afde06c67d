/*
 * A relationship block with type, direction and attribute, all required and written under
 * capitalized JSON keys.
 */
package com.torvinix.data.models.apiRequestModels

import com.google.gson.annotations.SerializedName

data class Relationship(
    @SerializedName("Type") val type: Int,
    @SerializedName("Direction") val direction: Int,
    @SerializedName("Attribute") val attribute: String
)
