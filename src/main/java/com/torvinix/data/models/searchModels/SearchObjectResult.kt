/*
 * Gson model pairing a found object with its parent, which may be null.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class SearchObjectResult(
    @SerializedName("Object")
    val objectInfo: ObjectInfo,
    @SerializedName("Parent")
    val parent: Parent?,
)
