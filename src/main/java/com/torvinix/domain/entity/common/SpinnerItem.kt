/*
 * Contract for spinner entries: an identifier string and a name.
 */
package com.torvinix.domain.entity.common

interface SpinnerItem {
    val uuid: String
    val name: String
}
