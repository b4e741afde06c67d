/*
 * Spinner item that also carries an extra payload of type T.
 */
package com.torvinix.domain.entity.common

interface SpinnerItemWithAddition<T>: SpinnerItem {
    val addition: T
}
