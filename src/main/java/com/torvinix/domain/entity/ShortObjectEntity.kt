package com.torvinix.domain.entity

/**
 * Id and display name of an object allowed as a value of a reference attribute.
 */
data class ShortObjectEntity(
        val id: String,
        val name: String
)
