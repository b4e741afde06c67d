/*
 * Pairs a value with a mutable selection flag.
 */
package com.torvinix.presentation.utils.builder

data class Selectable<T>(var selected: Boolean, val value: T)
