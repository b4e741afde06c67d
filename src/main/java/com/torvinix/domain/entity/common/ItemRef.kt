package com.torvinix.domain.entity.common

/**
 * Reference to an object chosen in a collection value; equal refs collapse in a set.
 */
data class ItemRef(val id: String, val name: String)
