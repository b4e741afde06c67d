/*
 * Toothpick binding helpers and an Rx operator used when wiring presentation modules.
 */
package com.torvinix.presentation.extension

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.domain.entity.rooms.detail.drawing.ConsumerWrapper
import com.torvinix.domain.entity.rooms.detail.drawing.ObservableWrapper
import io.reactivex.Observable
import toothpick.config.Module

const val EMPTY_ERROR_MESSAGE = " "

inline fun <reified T : Any> Module.bindNewsWithName(name: String) {
	// Both bindings share this one relay, so values accepted by the ConsumerWrapper reach
	// ObservableWrapper subscribers, and late subscribers get the latest value.
	val publishRelay = BehaviorRelay.create<T>()
	bind(ObservableWrapper::class.java).withName(name).toInstance(ObservableWrapper<T>(publishRelay))
	bind(ConsumerWrapper::class.java).withName(name).toInstance(ConsumerWrapper<T>(publishRelay))
}

/**
 * Null mapper results become empty Observables, so they are dropped instead of emitted.
 */
inline fun <T, V> Observable<T>.mapNotNull(crossinline mapper: (T) -> V?): Observable<V> = flatMap {
	val v = mapper(it)
	if (v == null) Observable.empty() else Observable.just(v)
}

inline fun module(crossinline block: Module.() -> Unit) = (object : Module() { init { this.block() } })
