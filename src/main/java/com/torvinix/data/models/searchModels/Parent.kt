/*
 * Gson model of a search hit's parent: its entity info and id, plus untyped optional attributes
 * and icon.
 */
package com.torvinix.data.models.searchModels

import com.google.gson.annotations.SerializedName

data class Parent(
    @SerializedName("Entity")
    val entityInfo: EntityInfo,
    @SerializedName("Attributes")
    val attributes: Any?=null,
    @SerializedName("Icon")
    val icon: Any?=null,
    @SerializedName("Id")
    val id: String,
)
