/*
 * Gson-mapped page of collection results; total is read from the response, so it can differ from
 * the result size.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class CollectionListResponse(
    @SerializedName("Result")
    val result: List<CollectionObjectResult>,
    @SerializedName("Total")
    val total: Int
)
