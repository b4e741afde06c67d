/*
 * A form element for a time of day, entered by typing into a masked text field or by choosing in a
 * 24-hour picker dialog. postInflate binds the views and wires the mask, the label and the pick
 * button. It must run before setValue, the render methods or a subscription, because these use its
 * lateinit fields. Typed text flows from getObservableValue through makeCalendarFromString and
 * validateDate to one of three results: NotPresent, NotValidated or CalendarWithValue. Parsing and
 * the picker both write hour and minute into the shared calendar field, which keeps its date part.
 */
package com.torvinix.presentation.utils.builder

import android.app.TimePickerDialog
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import java.util.TimeZone

class TimeFormElement(
    id: String,
    layoutRes: Int
) : FormBuilder.FormElement<OptionalCalendar, OptionalCalendar>(id, layoutRes) {
    /**
     * Comes from setInitialDate or is created lazily on first use; each CalendarWithValue wraps
     * this same instance.
     */
    private var calendar: Calendar? = null
    private lateinit var timeEditText: EditText
    private lateinit var pickDisposable: Disposable
    private var errorHandler: ((View, Boolean) -> Unit)? = null
    private var labelBackgroundColor: Int = Color.WHITE
    private var label: String = ""
    private lateinit var pickTimeButton: View

    override fun transformValue(value: OptionalCalendar): OptionalCalendar {
        return value
    }

    @Suppress("unused")
    fun setLabelBackground(color: Int): TimeFormElement {
        labelBackgroundColor = color
        return this
    }

    override fun renderEnabledState() {
        pickTimeButton.visibility = View.VISIBLE
        timeEditText.isEnabled = true
    }

    override fun renderDisabledState() {
        pickTimeButton.visibility = View.INVISIBLE
        timeEditText.isEnabled = false
    }

    /**
     * The observable filters on listenersOn, so turning it off around the text change keeps a
     * programmatic update from being emitted.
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

    /**
     * Only NotValidated reports an error to the handler; view!! throws if the element has not been
     * inflated.
     */
    private fun setEditTextValue(value: OptionalCalendar) {
        when (value) {
            is OptionalCalendar.NotValidated -> {
                timeEditText.setTextIfNotEqual(value.value)
                errorHandler?.invoke(view!!, true)
            }
            is OptionalCalendar.CalendarWithValue -> {
                errorHandler?.invoke(view!!, false)
                timeEditText.setTextIfNotEqual(FormDateElementType.Time.timeFormat.format(value.calendar.time))
            }
            OptionalCalendar.NotPresent -> {
                errorHandler?.invoke(view!!, false)
                timeEditText.setTextIfNotEqual("")
            }
        }
    }

    fun setInitialDate(calendar: Calendar): TimeFormElement {
        this.calendar = calendar
        return this
    }

    fun setLabel(label: String): TimeFormElement {
        this.label = label
        return this
    }

    /**
     * defer reads the text field at subscription time, and skipInitialValue drops the text already
     * present. The map runs before the filter, so the calendar field is updated even when an
     * emission is dropped.
     */
    override fun getObservableValue(): Observable<OptionalCalendar> = Observable.defer {
        view
        RxTextView.textChanges(timeEditText)
            .skipInitialValue()
            .map { makeCalendarFromString(it.toString()) }
            .filter { listenersOn }
            .doOnDispose { pickDisposable.dispose() }
    }

    /**
     * For example, "09:30" passes validation and parses, so the calendar becomes 09:30 on its
     * existing date. "25:00" fails the hour check and yields NotValidated("25:00").
     */
    private fun makeCalendarFromString(value: String): OptionalCalendar {
        return when {
            value.isBlank() -> OptionalCalendar.NotPresent
            !validateDate(value) -> OptionalCalendar.NotValidated(value)
            else -> {
                val date = try {
                    FormDateElementType.Time.timeFormat.parse(value)
                } catch (ignore: Throwable) {
                    null
                }
                if (date != null) {
                    calendar = calendar ?: Calendar.getInstance(TimeZone.getDefault())
                    val parsed = Calendar.getInstance(TimeZone.getDefault()).apply { time = date }
                    calendar!!.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY))
                    calendar!!.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE))
                    return OptionalCalendar.CalendarWithValue(calendar!!)
                } else {
                    OptionalCalendar.NotValidated(value)
                }
            }
        }
    }

    // Expects "HH:mm": hours in the first two characters, minutes from index 3 on.
    private fun validateDate(value: String): Boolean {
        // Rejects partial mask input such as "09:3" before any parsing.
        if (value.length <= 4) {
            return false
        }

        // Minutes are everything from index 3 on. So "12:305" gives 305 and fails the range check,
        // and "12:75" fails as well.
        val minute = try {
            value.substring(3).toInt()
        } catch (ignore: Throwable) {
            null
        }
        if (minute == null || minute !in 0..59) {
            return false
        }
        val hour = try {
            value.substring(0, 2).toInt()
        } catch (ignore: Throwable) {
            null
        }
        // Hours come only from the first two characters, so "7:30" fails: "7:" is not a number.
        return if (hour == null || hour !in 0..23) {
            false
        } else true
    }

    override fun postInflate() {

        val labelView = view!!.findViewById<View>(R.id.labelTextView)
        timeEditText = view!!.findViewById(R.id.timeEditText)
        view!!.findViewById<View>(R.id.labelContainer)?.setBackgroundColor(labelBackgroundColor)
        pickTimeButton = view!!.findViewById(R.id.pickTimeButton)

        val mask = FormDateElementType.Time.mask
        timeEditText.addTextChangedListener(MaskedTextChangedListener(mask, timeEditText))


        if (labelView is TextView) {
            labelView.text = label
        } else if (labelView is TextInputLayout) {
            labelView.hint = label
        }

        // pickDisposable is set only here, and the observable's dispose handler disposes it. A
        // subscription disposed before postInflate would hit an uninitialized lateinit.
        pickDisposable = pickTimeButton.rxOnClickListener { showTime() }

        super.postInflate()
    }

    fun setErrorHandler(errorHandler: (View, Boolean) -> Unit) {
        this.errorHandler = errorHandler
    }

    /**
     * The dialog opens at the stored time, or at the current time if none is stored. The true
     * argument selects the 24-hour view.
     */
    private fun showTime() {
        val calendar = (calendar ?: Calendar.getInstance(TimeZone.getDefault()))
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            this.calendar = this.calendar ?: Calendar.getInstance(TimeZone.getDefault())
            this.calendar?.let {
                it.set(Calendar.MINUTE, minute)
                it.set(Calendar.HOUR_OF_DAY, hour)
                // The text is set rather than a value being emitted directly. The text-change
                // stream then parses it back into a CalendarWithValue for subscribers.
                timeEditText.setText(FormDateElementType.Time.timeFormat.format(it.time))
            }
        }
        val tpd = TimePickerDialog(
            view!!.context,
            timeSetListener,
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true
        )
        tpd.show()
    }

}
