/*
 * Search request body for Gson, holding filter, condition, relationship and query lists plus a
 * mode; every field except mode defaults to null.
 */
package com.torvinix.data.models.apiRequestModels

import com.google.gson.annotations.SerializedName

data class ApiSearchFilter(
    @SerializedName("Filters") val filters: List<Filter>? = null,
    @SerializedName("Conditions") val conditions: List<Condition>? = null,
    @SerializedName("Relationship") val relationship: Relationship? = null,
    @SerializedName("Queries") val queries: List<String?>? = null,
    @SerializedName("Mode") val mode: Int = 0
)
