/*
 * Gson model holding a list of search results and the reported total count.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

class SearchObjectResultList(
    @SerializedName("Result")
    val result: List<SearchObjectResult>,
    @SerializedName("Total")
    val total: Int,
)
