/*
 * An EditText whose background shows one of four states, using drawables read from styled
 * attributes when it is constructed. Focus changes swap between the focused and unfocused
 * backgrounds only while the field is in one of those two states. An error or success background
 * set by a caller therefore survives focus changes until setNormalState restores the look that
 * matches the current focus.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.torvinix.presentation.R

class AuthStatesEditText(context: Context, attributeSet: AttributeSet) : TextInputEditText(context, attributeSet) {
    enum class State {
        FOCUSED,
        UNFOCUSED,
        ERROR,
        SUCCESS
    }

    private var state: State = State.UNFOCUSED
    private var defaultBackground: Drawable? = null
    private var errorBackground: Drawable? = null
    private var successBackground: Drawable? = null
    private var focusedBackground: Drawable? = null
    private var focusableItem: Boolean? = null

    init {
        // The integer arguments are positions in the AuthStatesEditText styleable array, and an
        // attribute left unset falls back to the bundled default drawable.
        val styleAttributes = context.theme.obtainStyledAttributes(attributeSet, R.styleable.AuthStatesEditText, 0, 0)
        try {
            defaultBackground = ContextCompat.getDrawable(context, styleAttributes.getResourceId(4, R.drawable.default_state_unfocused))
            errorBackground = ContextCompat.getDrawable(context, styleAttributes.getResourceId(0, R.drawable.default_state_error))
            successBackground = ContextCompat.getDrawable(context, styleAttributes.getResourceId(3, R.drawable.default_state_success))
            focusedBackground = ContextCompat.getDrawable(context, styleAttributes.getResourceId(2, R.drawable.default_state_focused))
            // Defaults to false when the attribute is absent, so the field starts with the
            // unfocused background.
            focusableItem = styleAttributes.getBoolean(1, false)

        } finally {
            // Recycling in finally releases the typed array even if a drawable lookup throws.
            styleAttributes.recycle()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the background is reset on attach; state keeps its current value, which starts as
        // UNFOCUSED.
        background = defaultBackground
        if (focusableItem == true) {
            background = focusedBackground
        }
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
       super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (focused) {
            // Focus moves only between UNFOCUSED and FOCUSED, so ERROR and SUCCESS are never
            // replaced by a focus change.
            if (state == State.UNFOCUSED) {
                setFocusedState()
            }
        } else {
            if (state == State.FOCUSED) {
                setUnfocusedState()
            }
        }
    }

    fun setErrorState() {
        state = State.ERROR
        background = errorBackground
    }

    fun setNormalState() {
        // The state is derived from the current focus, so a focused field returns to FOCUSED
        // rather than UNFOCUSED.
        state = if (hasFocus()) State.FOCUSED else State.UNFOCUSED
        background = if (hasFocus()) focusedBackground else defaultBackground
    }

    fun setSuccessState() {
        state = State.SUCCESS
        background = successBackground
    }

    private fun setFocusedState() {
        state = State.FOCUSED
        background = focusedBackground
    }

    private fun setUnfocusedState() {
        state = State.UNFOCUSED
        background = defaultBackground
    }
}
