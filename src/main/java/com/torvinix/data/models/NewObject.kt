/*
 * Object payload with an entity and attributes keyed by string; id and name are var, so they can
 * be reassigned after creation.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.EntityInfo

data class NewObject(
    @SerializedName("Id")
    var id: String,
    @SerializedName("Name")
    var name: String,
    @SerializedName("Entity")
    val entity: EntityInfo,
    @SerializedName("Attributes")
    val attributes: Map<String, AttributeInfo>
)
