package com.torvinix.presentation.ui.base

/**
 * Implementers return true when they consumed the back press.
 */
interface BackPressedHandler {
    /**
     * Handles activity BackPressed.
     */
    fun onBackPressed(): Boolean
}
