/*
 * Turns three view intents (initial load, date change, delete) into one shared stream of partial
 * states and consumes it twice. One subscription handles side effects: progress and a message when
 * there is nothing to delete. The other folds each partial into a LogViewState and renders only
 * changed states. Deleting runs only while the current date holds a calendar value.
 */
package com.torvinix.presentation.presention.log

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.domain.entity.logs.LogPartialState
import com.torvinix.domain.entity.logs.LogViewState
import com.torvinix.domain.interactor.LogListInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

import javax.inject.Inject

class LogPresenter @Inject constructor(
    private val interactor: LogListInteractor,
    private val resourceManager: ResourceManager,
    private val systemMessage: SystemMessage
) : BaseMviPresenter<LogView, LogViewState>() {

    private val stateReducer: BiFunction<LogViewState, LogPartialState, LogViewState> =
        BiFunction { oldState: LogViewState, dataPartialState: LogPartialState ->
            reduceState(oldState, dataPartialState)
        }

    override fun bindIntents() {
        // The getter builds a fresh merged stream on each read, so it is read once here and both
        // subscribers share one source instead of subscribing to the view intents twice.
        val actions = actions

        bind(actions.subscribe { partialState ->
            if (partialState is LogPartialState.Loading) {
                systemMessage.showProgress(partialState.loading)
            }
            if (partialState is LogPartialState.NothingToDelete) {
                systemMessage.send(
                    resourceManager.getString(
                        R.string.empty_logs_to_delete, partialState.date
                    )
                )
            }
        })

        // The seed state (no logs, no placeholder) is emitted first. distinctUntilChanged then
        // skips partials that return oldState unchanged, such as Loading, so render is not called
        // again.
        subscribeViewState(
            actions.scan(
                LogViewState(arrayListOf(), false),
                stateReducer
            ).distinctUntilChanged(), LogView::render
        )
    }

    private val actions: Observable<LogPartialState>
        get() {

            val initActions = intent(LogView::initIntent).switchMap { interactor.getLogs() }

            val dateChangesActions =
                intent(LogView::changeDateAction).map { LogPartialState.Date(it) }

            // Reads the date from the block's receiver. With a calendar value it loads logs after
            // that date using the emitted string; otherwise it emits nothing and the delete is
            // dropped.
            val deleteActions = intent(LogView::deleteLogs).switchMapWithLastState {
                when (val date = this.date) {
                    is OptionalCalendar.CalendarWithValue -> interactor.getLogsAfter(
                        date.calendar,
                        it
                    )
                    else -> Observable.empty()
                }
            }

            return Observable.merge(
                initActions,
                dateChangesActions,
                deleteActions
            ).share()
        }

    /**
     * An empty result clears the list and shows the placeholder, while a non-empty result replaces
     * the list and hides the placeholder.
     */
    private fun reduceState(oldState: LogViewState, partial: LogPartialState) = when (partial) {
        is LogPartialState.Loading -> oldState
        is LogPartialState.LogEmptyResult -> oldState.copy(logs = emptyList(), showViewHolder = true)
        is LogPartialState.LogResult -> oldState.copy(logs = partial.logs, showViewHolder = false)
        is LogPartialState.Date -> oldState.copy(date = partial.date)
        is LogPartialState.NothingToDelete -> oldState
    }
}
