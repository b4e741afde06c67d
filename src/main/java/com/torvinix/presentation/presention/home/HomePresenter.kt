/*
 * Merges three home-screen intents into one stream of partial states and shares it between two
 * subscribers. One subscriber performs side effects: navigating to a chosen room, showing an error
 * message, or toggling the progress overlay. The other folds the partial states into a
 * HomeViewState with scan, drops unchanged states and renders the rest. Initial load and room
 * clicks reach the interactor through switchMap, so a new emission cancels the previous inner
 * stream.
 */
package com.torvinix.presentation.presention.home

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.home.HomePartialState
import com.torvinix.domain.entity.home.HomeViewState
import com.torvinix.domain.interactor.home.HomeInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import timber.log.Timber

class HomePresenter @Inject constructor(
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val navigation: NavigationActionRelay,
    private val interactor: HomeInteractor,
) : BaseMviPresenter<HomeView, HomeViewState>() {

    /**
     * Each data or loading partial replaces exactly one field. RoomChosen, Error and Loading fall
     * to else and leave the state unchanged, because subscribeActions handles them. For example,
     * Loading(true) shows the progress overlay while the rendered state stays the same.
     */
    private val stateReducer = BiFunction { oldState: HomeViewState, partialState: HomePartialState ->
        when (partialState) {

            is HomePartialState.Statistics ->
                oldState.copy(statistics = partialState.statistics)
            is HomePartialState.LatestTasks ->
                oldState.copy(tasks = partialState.tasks)
            is HomePartialState.StatisticsLoading->
                oldState.copy(loadingStatistics = partialState.loading)
            is HomePartialState.ListLoading->
                oldState.copy(loadingList = partialState.loading)
            else -> oldState
        }
    }

    override fun bindIntents() {
        val initialState = HomeViewState()
        // Without share, the two subscribers would each subscribe to the merged intents, so each
        // initial load or room click would reach the interactor twice.
        val actions = getActions().share()
        subscribeActions(actions)
        // scan emits initialState first, so render receives an empty state before any data
        // arrives.
        val stream = actions
            .scan(initialState, stateReducer)
            .distinctUntilChanged()

        subscribeViewState(stream, HomeView::render)
    }

    /**
     * Only three partial types cause side effects here; every other type is ignored.
     */
    private fun subscribeActions(actions: Observable<HomePartialState>) = actions.subscribe {
        when (it) {
            is HomePartialState.RoomChosen -> navigation
                .pushAction(NavigationAction.RoomDescription(it.room.info))
            is HomePartialState.Error -> handleError(it.error)
            is HomePartialState.Loading -> systemMessage.showProgress(it.loading)
        }
    }

    private fun handleError(error: Throwable) {
        systemMessage.send(resourceManager.getString(R.string.errorHappend))
        Timber.e(error)
    }

    /**
     * switchMap restarts loadData on each initialLoad and drops the earlier load's results.
     */
    private fun getActions(): Observable<HomePartialState> = Observable.merge(
        intent(HomeView::initialLoad)
            .switchMap { interactor.loadData() },

        intent(HomeView::showLoadingIntent)
            .map { HomePartialState.Loading(it).partial() },

        intent(HomeView::roomClicked)
            .switchMap { interactor.roomChosen(it) }
    )
}
