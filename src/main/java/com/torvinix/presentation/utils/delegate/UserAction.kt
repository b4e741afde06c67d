/*
 * A sealed set of item actions that delegates emit and CompositeDelegateAdapter merges, with
 * extension filters that split the merged stream by kind and unwrap the item.
 */
package com.torvinix.presentation.utils.delegate

import io.reactivex.Observable

/**
 * What the user did with an item of a delegate adapter.
 */
sealed class UserAction<out T> {
    abstract val item: T

    data class ItemPressed<out T>(override val item: T) : UserAction<T>()
    data class ItemDeleted<out T>(override val item: T) : UserAction<T>()
    data class ItemEdit<out T>(override val item: T) : UserAction<T>()
    /**
     * An item taken back (for example a removed issue restored).
     */
    data class ItemReturned<out T>(override val item: T) : UserAction<T>()
}

/**
 * ofType takes a raw class, which loses T, and the cast restores it from the stream's own type;
 * for a stream of ItemPressed(a) then ItemDeleted(b), pressedItems emits only a.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Observable<UserAction<T>>.pressedItems(): Observable<T> =
    ofType(UserAction.ItemPressed::class.java).map { it.item as T }

@Suppress("UNCHECKED_CAST")
fun <T> Observable<UserAction<T>>.deletedItems(): Observable<T> =
    ofType(UserAction.ItemDeleted::class.java).map { it.item as T }

@Suppress("UNCHECKED_CAST")
fun <T> Observable<UserAction<T>>.editItems(): Observable<T> =
    ofType(UserAction.ItemEdit::class.java).map { it.item as T }

@Suppress("UNCHECKED_CAST")
fun <T> Observable<UserAction<T>>.returnedItems(): Observable<T> =
    ofType(UserAction.ItemReturned::class.java).map { it.item as T }
