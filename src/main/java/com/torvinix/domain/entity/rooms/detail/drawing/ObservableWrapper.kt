/*
 * Adapts an RxJava Observable to ObservableSource by passing each subscribe call straight to it.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer

class ObservableWrapper<T>(private val observable: Observable<T>) : ObservableSource<T> {
    /**
     * Returns the wrapped Observable unchanged.
     */
    fun toObservable(): Observable<T> {
        return observable
    }


    override fun subscribe(observer: Observer<in T>) {
        observable.subscribe(observer)
    }
}
