/*
 * An immutable screen state whose defaults describe an idle screen: nothing to render, no
 * progress, no toast and an empty snack bar.
 */
package com.torvinix.domain.entity.app

/**
 * render tells which one-shot action the activity performs on this state; the other fields keep
 * the data for it.
 */
data class AppViewState(
    val render: Render = Render.NONE,
    val progress: Boolean = false,
    val toast: String? = null,
    val snackBar: String = "",
    val langChanged: Boolean = false
) {
    /**
     * RESTORE has no field of its own; the other values each go with one field.
     */
    enum class Render { NONE, PROGRESS, TOAST, SNACK_BAR, RESTORE }
}
