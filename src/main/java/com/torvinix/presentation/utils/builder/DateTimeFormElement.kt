/*
 * Edits a date-time form value as masked text and publishes it as an OptionalCalendar stream. Each
 * text change is parsed in one of three ways: blank text gives NotPresent, text that fails the
 * field checks or the parse gives NotValidated, and anything else fills the shared calendar field
 * and gives CalendarWithValue. The picker button opens a date dialog and then a time dialog, both
 * starting from that same calendar, and writes the choice back as text so it flows through the
 * same parsing. setValue goes the other way: it renders a value into the text and reports error
 * state to the optional handler.
 */
package com.torvinix.presentation.utils.builder

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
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
import kotlin.text.isBlank

class DateTimeFormElement(
    id: String,
    layout: Int
) : FormBuilder.FormElement<OptionalCalendar, OptionalCalendar>(id, layout) {

    private lateinit var labelTextView: View
    private lateinit var dateTimeEditText: EditText
    private lateinit var pickDateTimeButton: View
    /**
     * Click subscription for the picker button, created in postInflate and disposed when the value
     * stream is disposed.
     */
    private lateinit var pickDisposable: Disposable
    /**
     * Shared by parsing and both pickers. It stays null until setInitialDate, a successful parse
     * or a picker choice creates it, so until then the pickers start from the current time in the
     * default zone.
     */
    private var calendar: Calendar? = null
    private var label: String = ""
    /**
     * Receives true when the shown text is NotValidated and false for a valid or empty value.
     */
    private var errorHandler: ((View, Boolean) -> Unit)? = null
    private var labelBackgroundColor = -1

    /**
     * The colour is only applied in postInflate, so it must be set before inflation to take
     * effect.
     */
    fun setLabelBackground(color: Int): DateTimeFormElement {
        labelBackgroundColor = color
        return this
    }

    override fun transformValue(value: OptionalCalendar): OptionalCalendar {
        return value
    }

    fun setErrorHandler(errorHandler: (View, Boolean) -> Unit) {
        this.errorHandler = errorHandler
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, so toggling state does
     * not shift the row.
     */
    override fun renderEnabledState() {
        with(view) {
            pickDateTimeButton.visibility = View.VISIBLE
            dateTimeEditText.isEnabled = true
        }
    }

    override fun renderDisabledState() {
        with(view) {
            pickDateTimeButton.visibility = View.INVISIBLE
            dateTimeEditText.isEnabled = false
        }
    }

    /**
     * When withListen is false, listenersOn is cleared around the update, so the filter in
     * getObservableValue drops the text change this write causes.
     */
    override fun setValue(value: OptionalCalendar, withListen: Boolean) {
        if (withListen)
            setEditTextValue(value)
        else {
            listenersOn = false
            setEditTextValue(value)
            listenersOn = true
        }
    }

    private fun setEditTextValue(value: OptionalCalendar) {
        when (value) {
            is OptionalCalendar.NotValidated -> {
                // Invalid input is shown back as the raw text the user typed, not reformatted.
                dateTimeEditText.setTextIfNotEqual(value.value)
                errorHandler?.invoke(view, true)
            }
            is OptionalCalendar.CalendarWithValue -> {
                dateTimeEditText.setTextIfNotEqual(
                    FormDateElementType.DateTime.timeFormat.format(value.calendar.time)
                )
                errorHandler?.invoke(view, false)
            }
            is OptionalCalendar.NotPresent -> {
                dateTimeEditText.setTextIfNotEqual("")
                errorHandler?.invoke(view, false)
            }
        }
    }

    fun setInitialDate(calendar: Calendar): DateTimeFormElement {
        this.calendar = calendar
        return this
    }

    fun setLabel(label: String): DateTimeFormElement {
        this.label = label
        return this
    }

    /**
     * Deferred so that view and dateTimeEditText are read at subscription time, after postInflate.
     * skipInitialValue drops the text already present. The filter runs after map, so text written
     * while listenersOn is false is still parsed into calendar, though it is not emitted.
     */
    override fun getObservableValue() = Observable.defer {
        with(view) {
            RxTextView.textChanges(dateTimeEditText)
                .skipInitialValue()
                .map { makeCalendarFromString(it.toString()) }
                .filter { listenersOn }
                .doOnDispose { pickDisposable.dispose() }
        }
    }

    private fun makeCalendarFromString(value: String): OptionalCalendar {
        return when {
            value.isBlank() -> OptionalCalendar.NotPresent
            !validateDateTime(value) -> OptionalCalendar.NotValidated(value)
            else -> {
                // A parse that throws or returns null becomes NotValidated with the original text.
                val date = try {
                    FormDateElementType.DateTime.timeFormat.parse(value)
                } catch (e: Throwable) {
                    null
                }
                date?.let {
                    // The calendar is created on first use and then overwritten in place, so the
                    // returned CalendarWithValue wraps the same instance the pickers later read
                    // and modify.
                    calendar = calendar ?: GregorianCalendar(TimeZone.getDefault())
                    calendar?.time = it
                    OptionalCalendar.CalendarWithValue(calendar!!)
                } ?: OptionalCalendar.NotValidated(value)
            }
        }
    }

    // Checks the year, day, month, minute and hour parts of the masked text
    private fun validateDateTime(value: String): Boolean {
        // For a 16-character text, characters 0–1 are read as the day, 3–4 as the month, 6–9 as
        // the year, 11–12 as the hour and 14 onward as the minute. A month of 13 fails, and a
        // non-numeric part also fails, because toIntOrNull gives null, which is in no range.
        return value.length > 15
                && value.substring(6..9).toIntOrNull() in (1000..3000)
                && value.substring(0, 2).toIntOrNull() in (1..31)
                && value.substring(3, 5).toIntOrNull() in (1..12)
                && value.substring(14).toIntOrNull() in (0..59)
                && value.substring(11, 13).toIntOrNull() in (0..23)
    }

    override fun postInflate() {
        with(view) {
            labelTextView = findViewById(R.id.label)
            dateTimeEditText = findViewById(R.id.dateTimeEditText)
            labelTextView.setBackgroundColor(labelBackgroundColor)
            pickDateTimeButton = findViewById(R.id.pickDateTimeButton)
            // Registered as a text watcher so typed input is reshaped by the DateTime mask.
            MaskedTextChangedListener(
                FormDateElementType.DateTime.mask,
                dateTimeEditText
            ).apply {
                dateTimeEditText.addTextChangedListener(this)
            }
            val labelView = labelTextView
            // TextInputLayout is not a TextView, so it takes the label as its hint instead.
            if (labelView is TextView) {
                labelView.text = label
            } else if (labelView is TextInputLayout) {
                labelView.hint = label
            }
            pickDisposable =
                pickDateTimeButton.rxOnClickListener { showCalendar() }
        }
        // Runs only after every lateinit view above has been assigned.
        super.postInflate()
    }

    private fun showCalendar() {
        val localCalendar: Calendar = calendar ?: GregorianCalendar(TimeZone.getDefault())
        DatePickerDialog(
            view.context,
            { _: DatePicker, year: Int, month: Int, day: Int ->
                if (calendar == null) calendar = GregorianCalendar(TimeZone.getDefault())
                calendar?.apply {
                    set(Calendar.YEAR, year)
                    set(Calendar.DAY_OF_MONTH, day)
                    set(Calendar.MONTH, month)
                    // Writing the text feeds the text change stream, so the element's value
                    // updates before the time dialog opens.
                    dateTimeEditText.setText(FormDateElementType.DateTime.timeFormat.format(time))
                    showTime()
                }
            },
            localCalendar[Calendar.YEAR],
            localCalendar[Calendar.MONTH],
            localCalendar[Calendar.DAY_OF_MONTH]
        ).show()
    }

    private fun showTime() {
        val localCalendar: Calendar = calendar ?: GregorianCalendar(TimeZone.getDefault())
        // The final true selects 24-hour mode, in line with the 0..23 hour check in
        // validateDateTime.
        TimePickerDialog(
            view.context,
            { _: TimePicker, hour: Int, minute: Int ->
                if (calendar == null) calendar = GregorianCalendar(TimeZone.getDefault())
                calendar?.apply {
                    set(Calendar.MINUTE, minute)
                    set(Calendar.HOUR_OF_DAY, hour)
                    // The date chosen earlier stays in calendar; only the minute and hour change
                    // before the text is rewritten and parsed again.
                    dateTimeEditText.setText(FormDateElementType.DateTime.timeFormat.format(time))
                }
            },
            localCalendar[Calendar.HOUR_OF_DAY],
            localCalendar[Calendar.MINUTE], true
        ).show()
    }
}
