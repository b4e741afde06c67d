/*
 * Describes a pattern with its level, icon and attributes mapped by string key.
 */
package com.torvinix.domain.entity

data class PatternEntity(
        val id: String,
    val name: String,
    val level: Int,
    val icon: String,
    val attributeMap: Map<String, AttributeEntityPattern>)
