/*
 * Holds an RxRelay Relay in a read-only property and adds no behavior.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

import com.jakewharton.rxrelay2.Relay

class RelayWrapper<T>(wrappedRelay: Relay<T>){

    val wrappedRelay: Relay<T> = wrappedRelay
}
