/*
 * Gson-mapped collection entry pairing an id with its object and an optional parent.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class CollectionObjectResult(
    @SerializedName("Id")
    val id: String,
    @SerializedName("Object")
    val objectInfo: ObjectInfo,
    @SerializedName("Parent")
    val parent: Parent?
)
