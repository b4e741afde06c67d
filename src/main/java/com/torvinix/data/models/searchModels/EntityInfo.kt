package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

/**
 * Class (entity) reference of an object: its id and name, as in the "Entity" JSON field.
 */
data class EntityInfo(
    @SerializedName("Id")
    val id: String,
    @SerializedName("Name")
    val name: String
)
