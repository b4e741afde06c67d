/*
 * Describes an object pattern, read by Gson: its id, name, level, icon, an optional parent, and
 * attribute patterns keyed by string.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName
import com.torvinix.data.models.searchModels.Parent

data class ModelPattern(

    @SerializedName("Id")
    val id: String,
    @SerializedName("Name")
    val name: String,
    @SerializedName("Level")
    val level: Int,
    @SerializedName("Icon")
    val icon: String,
    @SerializedName("Parent")
    val parent: Parent?,
    @SerializedName("Attributes")
    val attributePatternMap: Map<String, AttributePattern>
)
