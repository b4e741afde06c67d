/*
 * Shows one user's log history. It has a masked date field, a date picker, a list of entries with
 * a detail dialog, and a delete button guarded by a confirmation dialog. User input leaves the
 * fragment through two relays: date changes come from both typing and the picker, and delete
 * intents come from the confirmed dialog. The presenter reads these through changeDateAction and
 * deleteLogs. It feeds LogViewState back through render, which is the only place the date text,
 * list and button visibility are driven from state. The user name, operation relay and resource
 * repository are resolved lazily from the Toothpick scope on first use.
 */
package com.torvinix.presentation.ui.logs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.log.LogRepositoryImpl
import com.torvinix.data.toothpick.qualifier.UserInitialised
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.domain.entity.logs.LogEntity
import com.torvinix.domain.entity.logs.LogViewState
import com.torvinix.domain.repository.LogRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.log.LogPresenter
import com.torvinix.presentation.presention.log.LogView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.builder.FormDateElementType
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.redmadrobot.inputmask.MaskedTextChangedListener

import io.reactivex.Observable

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.log_history_screen.*

import toothpick.Scope
import toothpick.config.Module

class LogFragment : MviBaseFragment<LogView, LogPresenter>(), LogView {

    /**
     * Assigned in initTableView during onViewCreated. render uses it through setLogEntityList, so
     * the view must exist before any state is rendered.
     */
    private lateinit var logsAdapter: CompositeDelegateAdapter<LogEntity>
    private val logOperationRelay: OperationRelay by lazy {
        scope.getInstance(
            OperationRelay::class.java
        )
    }
    private val userName: String by lazy {
        scope.getInstance(
            String::class.java,
            UserInitialised::class.java.name
        )
    }

    /**
     * Receives dates from two sources: parsed text changes and picker selections. A picker choice
     * reaches the text field only when a rendered state carries it back.
     */
    private val changeDateRelay = PublishRelay.create<OptionalCalendar>()
    /**
     * Carries the user name, not the chosen date. The date is only shown in the confirmation
     * message.
     */
    private val deleteIntentRelay = PublishRelay.create<String>()
    private val resourceRepository: ResourceRepository by lazy {
        scope.getInstance(
            ResourceRepository::class.java
        )
    }

    override val layoutRes: Int
        get() = R.layout.log_history_screen

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                // Bound as a singleton in this fragment's scope, so everything resolved from it
                // shares one repository.
                bind(LogRepository::class.java).to(LogRepositoryImpl::class.java).singleton()
            }
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTableView()
        setupDateTextListener()
        setupBackButton()
        deleteButton.clicks().uiDebounce(100L).subscribe {
            // The field's current text is parsed again at click time, instead of being read from
            // the last state. A blank, invalid or unparsable date means no dialog opens.
            val calendar = makeCalendarFromString(dateText.text.toString())
            if (calendar is OptionalCalendar.CalendarWithValue
                &&
                calendar.calendar != null
            ) {
                val date = calendar.calendar
                val year = date.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, so 1 is added. Single digits are zero-padded, so 5
                // March 2024 becomes day "05", month "03".
                val month = (date.get(Calendar.MONTH) + 1).let {
                    if (it < 10) {
                        "0$it"
                    } else {
                        "$it"
                    }
                }
                val day = date.get(Calendar.DAY_OF_MONTH).let {
                    if (it < 10) {
                        "0$it"
                    } else {
                        "$it"
                    }
                }
                // Produces "05-03-2024", with the day first, as the deletion message argument.
                val stringDate = "$day-$month-$year"
                acceptDeletionDialog(stringDate)
            }
        }.bind()

    }

    private fun setupBackButton() {
        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun setupDateTextListener() {
        val mask = FormDateElementType.Date.mask
        // The mask listener is attached before the Rx subscription, so the observed text is what
        // the mask leaves in the field.
        dateText.addTextChangedListener(MaskedTextChangedListener(mask, dateText))
        RxTextView.textChanges(dateText)
            .skipInitialValue()
            .map {
                makeCalendarFromString(it.toString())
            }
            .subscribe(changeDateRelay)
            .bind()
    }

    /**
     * Produces one of three results. Blank text gives NotPresent. Text that fails validateDate
     * keeps its raw value as NotValidated. Text that passes validation but fails to parse also
     * ends as NotValidated, so only a parsed date gives CalendarWithValue. For example,
     * "15-13-2024" fails the month check and yields NotValidated("15-13-2024").
     */
    private fun makeCalendarFromString(value: String): OptionalCalendar {
        return if (value.isBlank()) {
            OptionalCalendar.NotPresent
        } else if (!validateDate(value)) {
            OptionalCalendar.NotValidated(value)
        } else {
            runCatching {
                FormDateElementType.Date.timeFormat.parse(value)
            }.getOrNull()?.let {
                val calendar = GregorianCalendar()
                calendar.time = it
                OptionalCalendar.CalendarWithValue(calendar)
            } ?: OptionalCalendar.NotValidated(value)
        }
    }

    // Expects "dd-MM-yyyy": day 1..31, month 1..12, year 2000..3000
    private fun validateDate(value: String): Boolean {
        fun checkLimit(valueS: String, start: Int, end: Int, range: IntRange): Boolean {
            // A non-numeric slice makes toIntOrNull return null, which counts as out of range.
            return valueS.substring(start, end).toIntOrNull()?.let { digit ->
                digit in range
            } ?: false
        }

        return when {
            // At least 10 characters are required. The characters at indexes 2 and 5 are never
            // checked, and everything from index 6 on is read as the year, so "01-01-20245" gives
            // 20245 and fails.
            value.length <= 9 -> {
                false
            }
            else -> {
                // year
                val yearPart = value.substring(6)
                val year = yearPart.toIntOrNull()?.let {
                    it in 2000..3000
                } ?: false
                year && checkLimit(value, 0, 2, 1..31) && checkLimit(value, 3, 5, 1..12)
            }
        }
    }

    private fun showCalendar(initialCalendar: Calendar?) {
        // With no date in state, the picker opens at the current date.
        val initCalendar = (initialCalendar ?: GregorianCalendar())
        DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                val calendar =
                    GregorianCalendar(TimeZone.getDefault())
                // The picker's month is zero-based like Calendar.MONTH, so it is set without
                // conversion. The time of day stays at the moment of selection.
                calendar.set(Calendar.YEAR, year)
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                calendar.set(Calendar.MONTH, month)
                changeDateRelay.accept(OptionalCalendar.CalendarWithValue(calendar))
            },
            initCalendar.get(Calendar.YEAR),
            initCalendar.get(Calendar.MONTH),
            initCalendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun initTableView() {
        logsAdapter = CompositeDelegateAdapter.Companion.Builder<LogEntity>()
            .add(LogHistoryAdapter { info -> showDialogAdditionalInfo(info) })
            .build()
        // Connects the delegate adapter to the list view from the layout.
        logHistoryAdapter.adapter = logsAdapter
    }

    private fun showDialogAdditionalInfo(info: String) {
        AlertDialog.Builder(
            requireContext()
        )
            .setTitle(R.string.additional_data_text)
            .setMessage(
                info
            )
            .setPositiveButton(R.string.closeAndSave) { _, _ ->
            }
            .setCancelable(false)
            .create()
            .show()
    }

    private fun acceptDeletionDialog(date: String) {
        AlertDialog.Builder(
            requireContext()
        )
            .setTitle(R.string.confirmOperation)
            .setMessage(
                getString(
                    R.string.log_delete_logs,
                    date
                )
            )
            .setPositiveButton(R.string.acceptBigLetters) { _, _ ->
                deleteIntentRelay.accept(userName)
            }
            .setNegativeButton(R.string.cancelCaps) { _, _ ->
            }
            .setCancelable(true)
            .create()
            .show()
    }


    /**
     * hide() exposes the relay as a plain Observable, so subscribers can read events but cannot
     * push new ones.
     */
    override fun deleteLogs(): Observable<String> = deleteIntentRelay.hide()
    override fun createPresenter(): LogPresenter {
        // Resolved from the scope, so the presenter gets its dependencies, including the
        // LogRepository binding above, from this fragment's modules.
        return scope.getInstance(
            LogPresenter::class.java
        )
    }

    override fun changeDateAction(): Observable<OptionalCalendar> {
        return changeDateRelay.hide()
    }

    /**
     * Emits a single item to start the initial load.
     */
    override fun initIntent(): Observable<Unit> = Observable.just(Unit)

    override fun render(logState: LogViewState) {
        deleteButton.visibility = if (logState.canDelete) View.VISIBLE else View.INVISIBLE
        (logState.date as? OptionalCalendar.CalendarWithValue)?.let {
            dateText.setTextIfNotEqual(
                FormDateElementType.Date.timeFormat.format(it.calendar.time)
            )
        }
        // The listener is replaced on every render, so the picker always opens at the most
        // recently rendered date.
        pickDateButton.setOnClickListener {
            showCalendar((logState.date as? OptionalCalendar.CalendarWithValue)?.calendar)
        }
        setLogEntityList(logState.logs)
        showHolder(logState.showViewHolder)
    }

    private fun setLogEntityList(logs: List<LogEntity>) {
        logsAdapter.replaceData(logs)
    }

    private fun showHolder(show: Boolean) {
        holderLayout.visible = show
    }

    override fun onDestroy() {
        // Records that the log journal was closed, tagged with the user. This happens before
        // super.onDestroy, so the base class teardown comes afterwards.
        Operation.LogViewClose(msg = resourceRepository.getResultSuccess(), mainMessage = resourceRepository.getLogJournalClosing()).apply {
            this.setAccessSubject(userName)
        }.also {
            logOperationRelay.pushOperation(it)
        }
        super.onDestroy()
    }
}
