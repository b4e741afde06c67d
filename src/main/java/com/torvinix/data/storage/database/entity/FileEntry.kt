package com.torvinix.data.storage.database.entity

/**
 * Value equality covers every field, and the hash is nullable, so two entries can be equal while
 * both lack a hash.
 */
data class FileEntry (
    val id: String,
    val extension: String,
    val hash: String?,
    val attributeId: String,
    val objectId: String,
    val mediaType: String,
)
