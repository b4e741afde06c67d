/*
 * Pairs a name with a generic value; equality compares both.
 */
package com.torvinix.domain.entity.common

data class AttributeElement<T>(val name: String, val value: T)
