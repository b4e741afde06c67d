package com.torvinix.domain.system.logging

/**
 * Base for logged outcomes: a typed value, a success flag, and loggable text.
 */
abstract class OperationResult<out T>(protected val value: T, val success: Boolean) {

    abstract fun getStringRepresentation(): String
}
