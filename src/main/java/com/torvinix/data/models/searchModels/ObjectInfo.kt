/*
 * Gson-mapped search object with its entity, attributes keyed by string, model links and an
 * optional parent id; empty() builds a placeholder for when no real object is available.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class ObjectInfo(
    @SerializedName("Id")
    var id: String,
    @SerializedName("Name")
    var name: String,
    @SerializedName("Entity")
    val entity: EntityInfo,
    @SerializedName("Attributes")
    val attributes: Map<String, AttributeInfo>,
    @SerializedName("VersionTimestamp")
    val timeStamp: String,
    @SerializedName("ModificationDate")
    val modificationDate: String,
    @SerializedName("ModelLinks")
    val modelLinks: List<ModelRef>,
    @SerializedName("parentId")
    val parentId: String? = null
) {
    companion object {
        /**
         * Every string field, the entity's two included, is set to "empty"; attributes and model
         * links are empty and parentId is null.
         */
        fun empty(): ObjectInfo = ObjectInfo(
            id = "empty",
            name = "empty",
            EntityInfo("empty", "empty"),
            emptyMap(),
            "empty",
            "empty",
            emptyList(),
            null
        )
    }
}
