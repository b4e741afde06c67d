package com.torvinix.data.storage.database.entity

/**
 * The id defaults to null, so a record can be built before any id is assigned.
 */
data class LogDatabaseEntity constructor(
    val id: Long? = null,
    val date: String,
    val operation: String,
    val result: String,
    val resultBool: Boolean,
    val accessSubject: String,
    val incorrectPassword: String,
    val additionalData: String
)
