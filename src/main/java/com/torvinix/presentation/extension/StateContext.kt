/*
 * Lets a renderer compare a new state with the previous one.
 */
package com.torvinix.presentation.extension

/**
 * Holds the state rendered last time; null before the first render.
 */
interface StateContext<T> {
    val oldState: T?
}
