/*
 * Holds a media file record that Gson reads from capitalised JSON keys. Only hash and tempToken
 * are nullable, and tempToken defaults to null when the object is built in Kotlin.
 */
package com.torvinix.data.models

import com.google.gson.annotations.SerializedName

data class MediaInfo(
    @SerializedName("MediaType")
    val mediaType: String,
    @SerializedName("Extension")
    val extension: String,
    @SerializedName("Hash")
    val hash: String?,
    @SerializedName("Version")
    val version: Int,
    @SerializedName("Size")
    val size: Long,
    @SerializedName("Id")
    val id: String,
    @SerializedName("Name")
    val name: String,
    @SerializedName("TempToken")
    val tempToken: String? = null
)
