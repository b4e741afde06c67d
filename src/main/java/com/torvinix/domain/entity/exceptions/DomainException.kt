/*
 * A runtime exception that carries an Exceptions category and a message in msg.
 */
package com.torvinix.domain.entity.exceptions

/**
 * msg is not passed to RuntimeException, so getMessage() returns null.
 */
class DomainException(val enumException: Exceptions, val msg:String):RuntimeException()
