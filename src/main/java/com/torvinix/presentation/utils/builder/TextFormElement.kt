/*
 * Wraps an EditText under a label view and exposes its text as a stream. The chained setters store
 * the label, colour and line settings, which postInflate applies before calling the base class.
 * The inherited listenersOn flag links setValue and the stream: setValue clears it around silent
 * writes, and the stream filter checks it on each change. editText is lateinit and set only in
 * postInflate, so setValue and the enable/disable methods depend on that call.
 */
package com.torvinix.presentation.utils.builder

import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.textChanges
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setTextIfNotEqual
import io.reactivex.Observable

class TextFormElement(id: String, @LayoutRes layout: Int) : FormBuilder.FormElement<String?, String>(id, layout) {

    private var lab: String = ""
    private lateinit var editText: EditText
    private var isMultiline: Boolean = false
    private var minLines = 1
    private var maxLines = 1
    private var labelBackgroundColor: Int = Color.WHITE

    /**
     * The view is looked up by id when subscribed, and the first emission (the current text) is
     * skipped. listenersOn is read on each change, not at subscription.
     */
    override fun getObservableValue(): Observable<String> = Observable.defer {
        view.run {
            view.findViewById<TextView>(R.id.stringEditText).textChanges()
                    .skipInitialValue()
                    .map { it.toString() }
                    .filter { listenersOn }
        }
    }

    fun setLabelBackground(@ColorInt color: Int): TextFormElement {
        labelBackgroundColor = color

        return this
    }

    override fun transformValue(value: String): String = value

    /**
     * A null value is written as an empty string.
     */
    override fun setValue(value: String?, withListen: Boolean) {
        if (withListen) {
            editText.setTextIfNotEqual(value ?: "")
        } else {
            listenersOn = false
            editText.setTextIfNotEqual(value ?: "")
            listenersOn = true
        }
    }

    fun setLabel(label: String): TextFormElement {
        lab = label

        return this
    }

    fun setMultiline(enabled: Boolean): TextFormElement {
        isMultiline = enabled

        return this
    }

    fun setMinLines(minLines: Int): TextFormElement {
        this.minLines = minLines

        return this
    }

    fun setMaxLines(maxLines: Int): TextFormElement {
        this.maxLines = maxLines

        return this
    }

    override fun renderEnabledState() {
        editText.isEnabled = true
    }

    override fun renderDisabledState() {
        editText.isEnabled = false
    }

    override fun postInflate() {
        view.findViewById<View>(R.id.itemTitle).let {
            // TextInputLayout is not a TextView, so at most one branch runs. Any other view gets
            // no label text but still gets the background colour.
            when (it) {
                is TextView -> it.text = lab
                is TextInputLayout -> it.hint = lab
            }

            it.setBackgroundColor(labelBackgroundColor)
        }

        editText = view.findViewById(R.id.stringEditText)

        view.apply {
            // Line limits apply only in multiline mode. With minLines 2 and maxLines 5, setLines
            // fixes both bounds at 5, then minLines lowers the minimum to 2, so the field grows
            // from 2 to 5 lines.
            if (isMultiline) {
                editText.inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                        InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE

                editText.setLines(maxLines)
                editText.maxLines = maxLines
                editText.minLines = minLines
            }
        }

        super.postInflate()
    }
}
