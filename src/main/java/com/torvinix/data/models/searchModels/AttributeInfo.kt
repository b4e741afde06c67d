/*
 * Gson-mapped attribute record; value is typed Any?, so callers must check its runtime type before
 * use.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class AttributeInfo(
    @SerializedName("Id")
    var id: String,
    @SerializedName("Name")
    var name: String?,
    @SerializedName("Type")
    val type: Int,
    @SerializedName("Value")
    var value: Any?,
    @SerializedName("Updated")
    val updated: Boolean,
)
