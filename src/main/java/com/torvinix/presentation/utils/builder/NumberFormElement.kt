/*
 * Connects a numeric EditText to the form framework. The label and its background are stored by
 * chained setters and applied in postInflate. Typed text leaves as strings, which transformValue
 * parses to Double?. Incoming values are written only when they differ numerically from the field,
 * optionally with listenersOn cleared so the write is not re-emitted.
 */
package com.torvinix.presentation.utils.builder

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doubleTextChanges
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.presentation.extension.toStringWithCommas

import io.reactivex.Observable

class NumberFormElement(id: String, layout: Int) :
    FormBuilder.FormElement<Double?, String>(id, layout) {

    private var lab = ""
    private var labelBackgroundColor: Int = android.graphics.Color.WHITE
    /**
     * Assigned in postInflate, so setValue and the enable/disable renderers must not run before
     * it.
     */
    private lateinit var numberEditText: EditText

    fun setLabelBackground(color: Int): NumberFormElement {
        labelBackgroundColor = color
        return this
    }

    fun setLabel(label: String): NumberFormElement {
        lab = label
        return this
    }

    override fun transformValue(value: String): Double? {
        return value.toDoubleOrNull()
    }

    override fun postInflate() {
        // The label view may be a TextView or a TextInputLayout, so the label goes to text or to
        // hint. Any other view type gets only the background color.
        val labelTextView = view.findViewById<View>(2131296844)
        when (labelTextView) {
            is TextView -> labelTextView.text = lab
            is TextInputLayout -> labelTextView.hint = lab
        }
        labelTextView.setBackgroundColor(labelBackgroundColor)
        numberEditText = view.findViewById(R.id.numberEditText)
        super.postInflate()
    }

    override fun setValue(value: Double?, withListen: Boolean) {
        if (withListen) {
            // Skips the write while the field holds a lone "-", so a negative number can still be
            // typed, or while the field already parses to the same value.
            if (value != numberEditText.text?.toDoubleOrNull() && numberEditText.text.toString() != "-")
                numberEditText.setTextIfNotEqual(value?.toStringWithCommas() ?: "")
        } else {
            // With listenersOn false, the observable's filter drops the text change this write
            // causes. It is re-enabled afterwards.
            this.listenersOn = false
            if (value != numberEditText.text?.toDoubleOrNull() && numberEditText.text.toString() != "-")
                numberEditText.setTextIfNotEqual(value?.toStringWithCommas() ?: "")
            this.listenersOn = true
        }
    }

    /**
     * Deferred so numberEditText is read only at subscription, after postInflate. The initial text
     * is skipped.
     */
    private val observableValue: Observable<String> = Observable.defer {
        view.run {
            numberEditText
                .doubleTextChanges()
                .skipInitialValue()
                .map { value -> value.toString() }
                .filter { listenersOn }
        }
    }

    override fun getObservableValue(): Observable<String> = observableValue

    override fun renderEnabledState() {
        numberEditText.isEnabled = true
    }

    override fun renderDisabledState() {
        numberEditText.isEnabled = false
    }
}
