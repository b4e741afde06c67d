/*
 * A date form field that ties a masked EditText, a picker button and a label together and reports
 * the field's content as OptionalCalendar. Typed text and picker choices both reach the text, and
 * textChanges sends it through makeCalendarFromString, which sorts it into blank, invalid or
 * parsed. setValue works the other way: it formats a value into the text and calls the error
 * handler. One Calendar instance in the calendar field is shared by parsing and the picker.
 * postInflate must run before any view-dependent method, because it binds the lateinit views and
 * creates the picker subscription.
 */
package com.torvinix.presentation.utils.builder

import android.app.DatePickerDialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorInt
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.textChanges
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.rxOnClickListener
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.redmadrobot.inputmask.MaskedTextChangedListener
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import timber.log.Timber

class DateFormElement(id: String, layout: Int) :
    FormBuilder.FormElement<OptionalCalendar, OptionalCalendar>(id, layout) {

    private lateinit var dateEditText: EditText
    private lateinit var labelTextView: View
    private lateinit var pickDateButton: View
    /**
     * Null until the first successful parse or picker choice creates it; after that, the same
     * instance is overwritten each time rather than replaced.
     */
    private var calendar: Calendar? = null
    private var errorHandler: ((View, Boolean) -> Unit)? = null
    private var labelBackgroundColor = Color.WHITE
    /**
     * Assigned in postInflate and disposed only when the stream from getObservableValue is
     * disposed.
     */
    private lateinit var pickDisposable: Disposable

    private var label: String = ""

    fun setLabelBackground(@ColorInt backgroundColor: Int): DateFormElement {
        labelBackgroundColor = backgroundColor
        return this
    }

    override fun transformValue(value: OptionalCalendar): OptionalCalendar {
        return value
    }

    override fun renderEnabledState() {
        with(view) {
            pickDateButton.visibility = View.VISIBLE
            dateEditText.isEnabled = true
        }
    }

    override fun renderDisabledState() {
        with(view) {
            // INVISIBLE hides the button but keeps its space, so the layout does not shift when
            // the field is toggled.
            pickDateButton.visibility = View.INVISIBLE
            dateEditText.isEnabled = false
        }
    }

    /**
     * When withListen is false, listenersOn is cleared during the write, so the filter in
     * getObservableValue drops any text change emitted while it is false.
     */
    override fun setValue(value: OptionalCalendar, withListen: Boolean) {
        if (withListen) {
            setEditTextValue(value)
        } else {
            listenersOn = false
            setEditTextValue(value)
            listenersOn = true
        }
    }

    private fun setEditTextValue(value: OptionalCalendar) {
        when (value) {
            is OptionalCalendar.NotValidated -> {
                // Invalid input keeps its raw text and raises the error flag; the other two cases
                // clear it.
                dateEditText.setTextIfNotEqual(value.value)
                errorHandler?.invoke(view, true)
            }
            is OptionalCalendar.CalendarWithValue -> {
                val formatted = FormDateElementType.Date.timeFormat.format(value.calendar.time)
                dateEditText.setTextIfNotEqual(formatted)
                errorHandler?.invoke(view, false)
            }
            is OptionalCalendar.NotPresent -> {
                dateEditText.setTextIfNotEqual("")
                errorHandler?.invoke(view, false)
            }
        }
    }

    fun setErrorHandler(handler: (View, Boolean) -> Unit) {
        errorHandler = handler
    }

    fun setInitialDate(calendar: Calendar): DateFormElement {
        this.calendar = calendar
        return this
    }

    fun setLabel(label: String): DateFormElement {
        this.label = label
        return this
    }

    override fun getObservableValue(): Observable<OptionalCalendar> {
        // defer builds the subscription only at subscribe time, so the view and dateEditText must
        // already be bound.
        return Observable.defer {
            view.run {
                dateEditText.textChanges()
                        .skipInitialValue()
                        .map { text -> makeCalendarFromString(text.toString()) }
                        .filter { listenersOn }
                    .doOnDispose {
                        Timber.d("disposed")
                        pickDisposable.dispose()
                    }
            }
        }
    }

    /**
     * Text that passes validateDate still goes through the format's parse, and a thrown exception
     * or a null result also gives NotValidated.
     */
    private fun makeCalendarFromString(string: String): OptionalCalendar = when {
        string.isBlank() -> OptionalCalendar.NotPresent
        !validateDate(string) -> OptionalCalendar.NotValidated(string)
        else -> {
            val parsed = runCatching {
                FormDateElementType.Date.timeFormat.parse(string)
            }.getOrNull()
            if (parsed != null) {
                val cal = calendar ?: Calendar.getInstance(TimeZone.getDefault())
                this.calendar = cal
                cal.time = parsed
                OptionalCalendar.CalendarWithValue(cal)
            } else {
                OptionalCalendar.NotValidated(string)
            }
        }
    }

    // Checks the day (0..2), month (3..5) and year (6..) parts of the masked date text
    private fun validateDate(dateString: String): Boolean {
        // A length over 9 keeps the fixed substrings in range, and substring(6) takes the whole
        // tail: "01.01.20201" gives 20201, outside 1000..3000, so it fails. The day check allows
        // 31 for any month.
        return dateString.length > 9 &&
                (1000..3000).contains(dateString.substring(6).toIntOrNull())
                && (1..31).contains(dateString.substring(0, 2).toIntOrNull())
                && (1..12).contains(dateString.substring(3, 5).toIntOrNull())
    }

    override fun postInflate() {
        labelTextView = view.findViewById(R.id.label)
        dateEditText = view.findViewById(R.id.dateEditText)
        labelTextView.setBackgroundColor(labelBackgroundColor)
        pickDateButton = view.findViewById(R.id.pickDateButton)
        val maskedListener = MaskedTextChangedListener(FormDateElementType.Date.mask, dateEditText)
        dateEditText.addTextChangedListener(maskedListener)

        // Copying the lateinit property to a local val lets the when branches smart-cast it.
        val labelTextView = labelTextView
        when (labelTextView) {
            is TextView -> labelTextView.text = label
            is TextInputLayout -> labelTextView.hint = label
        }

        // This must be assigned before the value stream is disposed, since disposal reads it.
        pickDisposable = pickDateButton.rxOnClickListener { showCalendar() }
        super.postInflate()
    }

    private fun showCalendar() {
        // The picker opens on the stored date, or on today when nothing has been parsed or picked.
        val currentCalendar = calendar ?: GregorianCalendar(TimeZone.getDefault())

        DatePickerDialog(view.context, { _, year, month, day ->
            if (calendar == null) {
                calendar = GregorianCalendar(TimeZone.getDefault())
            }
            calendar?.let { c ->
                c.set(Calendar.YEAR, year)
                c.set(Calendar.DAY_OF_MONTH, day)
                c.set(Calendar.MONTH, month)
                // setText is used rather than setTextIfNotEqual, so this text passes through
                // textChanges, and parsing it writes into the same calendar again.
                dateEditText.setText(FormDateElementType.Date.timeFormat.format(c.time))
            }
        }, currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}
