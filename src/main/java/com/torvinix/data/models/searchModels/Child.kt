/*
 * Gson-mapped child reference: an id and whether that child has children of its own.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

class Child (
    @SerializedName("Id")
    val id: String,
    @SerializedName("HasChildren")
    val hasChildren: Boolean
)
