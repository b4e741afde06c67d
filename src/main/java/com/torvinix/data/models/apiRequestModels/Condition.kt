/*
 * A single search condition that Gson writes with capitalized keys; operator and type are
 * required, and all other fields are optional.
 */
package com.torvinix.data.models.apiRequestModels

import com.google.gson.annotations.SerializedName

data class Condition(
    @SerializedName("Direction") val direction: Int? = null,
    @SerializedName("Attribute") val attribute: String? = null,
    @SerializedName("Operator") val operator: Int,
    @SerializedName("Logic") val logic: Int? = null,
    @SerializedName("Group") val group: String? = null,
    @SerializedName("Contextual") val contextual: Boolean? = null,
    @SerializedName("Conditions") val conditions: List<Condition>? = null,
    @SerializedName("Type") val type: Int,
    @SerializedName("Value") val value: String? = null
)
