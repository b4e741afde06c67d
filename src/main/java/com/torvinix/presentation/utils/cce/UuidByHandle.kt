/*
 * Pairs an element handle, which may be null, with its UUID string.
 */
package com.torvinix.presentation.utils.cce

data class UuidByHandle(val handle: Int?, val uuid: String)
