/*
 * Immutable RGB colour with float channels.
 */
package com.dorvono.cce.model

data class Color(val r: Float, val g: Float, val b: Float)
