/*
 * Describes one pattern attribute; constraints default to null and autofilled to false.
 */
package com.torvinix.domain.entity

data class AttributeEntityPattern(
        val id: String,
        val type: Int,
        val name: String,
        val constraints: List<ShortObjectEntity>? = null,
        val autofilled: Boolean = false
)
