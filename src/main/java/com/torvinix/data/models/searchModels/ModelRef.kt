/*
 * Gson-mapped model link with an id, a name and an optional list of integer ids.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class ModelRef(
    @SerializedName("Id")
    var id: String,
    @SerializedName("Name")
    var name: String,
    @SerializedName("Ids")
    val ids: List<Int>?
)
