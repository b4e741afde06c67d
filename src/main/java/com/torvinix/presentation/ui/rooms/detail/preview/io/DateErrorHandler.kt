/*
 * Turns a boolean error flag into the error state of the TextInputLayout with id label inside the
 * view it is given.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import android.view.View

import com.google.android.material.textfield.TextInputLayout
import com.torvinix.presentation.R

object DateErrorHandler : (View, Boolean) -> Unit {
    override fun invoke(errorHandler: View, hasError: Boolean) {
        // A single space turns the error state on with no visible message, and null clears it
        // again.
        errorHandler.findViewById<TextInputLayout>(R.id.label).error =
                if (hasError) {
                    " "
                } else {
                    null
                }
    }
}
