/*
 * HashMap that calls its subscribed listeners from put, before storing, and only when the new
 * value differs from the current one.
 */
package com.torvinix.presentation.utils

import java.util.HashMap

class ObservableHashMap<K, V> : HashMap<K, V>(){
    private val onEventListeners: MutableSet<(key: K, value: V) -> Unit> = mutableSetOf()

    override fun put(key: K, value: V): V? {
        // An absent key reads as null, so putting null for a new key neither notifies nor stores.
        return if (get(key) != value) {
            notifyPut(key, value)
            return super.put(key, value)
        } else {
            value
        }
    }

    private fun notifyPut(key: K, value: V) {
        onEventListeners.forEach { it.invoke(key, value) }
    }

    fun subscribe(listener: (key: K, value: V) -> Unit) {
        onEventListeners.add(listener)
    }

    fun unsubscribe(listener: (key: K, value: V) -> Unit) {
        onEventListeners.remove(listener)
    }

}
