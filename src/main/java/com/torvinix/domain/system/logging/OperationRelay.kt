package com.torvinix.domain.system.logging

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

/**
 * Lets producers push operations onto one shared relay, while consumers subscribe through a
 * read-only Observable view of it.
 */
class OperationRelay(private val relay: PublishRelay<Operation<*, *>>) {

    fun pushOperation(operation: Operation<*, *>) {
        relay.accept(operation)
    }

    fun get(): Observable<Operation<*,*>> {
        return relay.hide()
    }

}
