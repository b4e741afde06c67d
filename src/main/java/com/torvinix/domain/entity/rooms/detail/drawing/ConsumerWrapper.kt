/*
 * Forwards every accept call to the wrapped RxJava Consumer through Kotlin delegation.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

import io.reactivex.functions.Consumer

class ConsumerWrapper<T>(consumer: Consumer<T>) : Consumer<T> by consumer
