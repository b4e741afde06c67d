/*
 * The categories of failure that a DomainException carries in enumException.
 */
package com.torvinix.domain.entity.exceptions

enum class Exceptions {
    ACCESS_DENIED_EXCEPTION, INCORRECT_PASSWORD, NO_INTERNET_EXCEPTION, OTHER_EXCEPTION
}
