/*
 * TextWatcher that lets its listener rewrite the edited text from afterTextChanged without
 * triggering itself again.
 */
package com.torvinix.presentation.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class ReplacingTextWatcher(private val listener: (editable: Editable) -> Unit) : TextWatcher {
    private var view: EditText? = null

    fun listenView(underWatching: EditText) {
        view = underWatching
        underWatching.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable?) {
        // Detaching before the listener runs keeps its edits from re-entering afterTextChanged;
        // only the view given to listenView is detached and reattached.
        view?.removeTextChangedListener(this)

        s?.let(listener)

        view?.addTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
