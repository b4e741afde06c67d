/*
 * Both helpers work inside Single.map, so the whole list is changed at once when it is emitted,
 * and an exception from mapper or predicate makes the Single fail.
 */
package com.torvinix.data.extension

import io.reactivex.Single

/**
 * Maps every element of the emitted list, keeping the order.
 */
fun <T, R> Single<List<T>>.flattenMap(mapper: (T) -> R): Single<List<R>> {
    return map { list -> list.map(mapper) }
}

/**
 * Keeps only the elements of the emitted list that match the predicate.
 */
fun <T> Single<List<T>>.flattenFilter(predicate: (T) -> Boolean): Single<List<T>> {
    return map { list -> list.filter(predicate) }
}
