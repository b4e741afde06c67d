/*
 * Manages a screen for choosing and validating the server endpoint. Each view intent is mapped to
 * an interactor call, all results are merged into one shared stream of partial states, and a
 * reducer folds them into the rendered view state. The same stream drives side effects, so saving
 * a new URL shows a message and moves on to sign-in sync. Cancel navigates back without touching
 * state.
 */
package com.torvinix.presentation.presention.auth.setting

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.auth.state.setting.SettingConnectionPartialState
import com.torvinix.domain.entity.auth.state.setting.SettingConnectionViewState
import com.torvinix.domain.interactor.auth.setting.SettingConnectionInteractor
import com.torvinix.domain.system.SchedulersProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject

class EndpointPresenter @Inject constructor(
    private val interactor: SettingConnectionInteractor,
    private val navigation: NavigationActionRelay,
    private val schedulers: SchedulersProvider,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<EndpointView, SettingConnectionViewState>() {

    override fun bindIntents() {
        // share() gives the side-effect subscriber and the scan one upstream, so each interactor
        // call runs once per intent. No distinctUntilChanged is applied here, so every partial
        // state, even one that leaves the state unchanged, triggers a render.
        val actions = getActions().share()
        subscribeActions(actions)
        subscribeViewState(actions.scan(SettingConnectionViewState(), reducer), EndpointView::render)
    }

    private fun subscribeActions(actions: Observable<SettingConnectionPartialState>) {
        bind( actions.subscribe {
            when(it){
                is SettingConnectionPartialState.NewUrlToSaveStorageAndNextScreen -> {
                    systemMessage.send(resourceManager.getString(R.string.change_connection_path))
                    navigation.pushAction(NavigationAction.SignIn.SyncAction)
                }
            }
        })
    }

    private fun getActions(): Observable<SettingConnectionPartialState> {
        // Validation runs synchronously inside map on whichever thread the intent emits on;
        // observeOn then moves delivery of the result to the UI scheduler.
        val validationEndpointIntentRun: Observable<SettingConnectionPartialState> =
            intent(EndpointView::validationInputEndpoint)
                .map { interactor.validationUrl(it) }
                .share()
                .observeOn(schedulers.ui())

        // switchMap drops an unfinished save when a new one arrives, while the load intents below
        // use flatMap and let overlapping requests all complete.
        val saveEndpointIntent: Observable<SettingConnectionPartialState> =
            intent(EndpointView::saveNewEndpoint)
                .switchMap { interactor.putNewUrlToStorage(it) }

        val lastEndpointIntent: Observable<SettingConnectionPartialState> =
            intent(EndpointView::getLastEndpoint)
                .flatMap { interactor.getDefaultEndpoint() }

        val listSavedEndpointIntent: Observable<SettingConnectionPartialState> =
            intent(EndpointView::getListAboveSavedEndpoint)
                .flatMap { interactor.getListAboveEndpoint() }

        // Cancel is subscribed on its own and not merged, so it never produces a partial state or
        // changes the view state.
        bind(intent(EndpointView::cancelNextToScreen).subscribe {
            navigation.pushAction(NavigationAction.Back)
        })

        val selectSavedListEndpointIntent: Observable<SettingConnectionPartialState> =
            intent(EndpointView::selectSavedEndpoint)
                .switchMap { interactor.newSelectedEndpoint(it) }

        val initViewIntent: Observable<SettingConnectionPartialState> =
            intent(EndpointView::initVisibleStartButton)
                .flatMap { interactor.checkInitEndpoint() }
        val synchronizedIntent: Observable<SettingConnectionPartialState> =
            intent(EndpointView::hasBeenSynchronized)
                .flatMap { interactor.hasBeenSynchronized() }

        return Observable.merge(
            mutableListOf(
                lastEndpointIntent,
                listSavedEndpointIntent,
                saveEndpointIntent,
                selectSavedListEndpointIntent,
                validationEndpointIntentRun,
                initViewIntent,
                synchronizedIntent
            )
        )
    }

    /**
     * selectedIndex is found with indexOfFirst against the list held at that moment, so it is -1
     * when the URL is not in it: with list [a, b] and URL c the index is -1. AllSavedEndpoint
     * replaces the list without recomputing selectedIndex. CorrectUrl and IncorrectUrl set
     * editMode to false, and the other branches that touch editMode set it to true. Only
     * IncorrectUrl sets errorServerPath to true.
     */
    private val reducer: BiFunction<SettingConnectionViewState, SettingConnectionPartialState,
            SettingConnectionViewState> =
        BiFunction { oldViewState, partial ->
            when (partial) {
                is SettingConnectionPartialState.CurrentUseEndpoint           -> oldViewState.copy(
                    currentConnectionUrl = partial.url,
                    selectedIndex =
                    oldViewState.listAboveEndpoint.indexOfFirst { it == partial.url },
                    editMode = true,
                    errorServerPath = false
                )

                is SettingConnectionPartialState.AllSavedEndpoint             -> oldViewState.copy(
                    listAboveEndpoint = partial.listAboveEndpoint,
                    editMode = true,
                    errorServerPath = false
                )

                is SettingConnectionPartialState.NewSelectedEndpoint          -> oldViewState.copy(
                    currentConnectionUrl = partial.url,
                    selectedIndex =
                    oldViewState.listAboveEndpoint.indexOfFirst { it == partial.url },
                    editMode = true,
                    errorServerPath = false
                )

                is SettingConnectionPartialState.NewUrlToSaveStorageAndNextScreen -> oldViewState

                is SettingConnectionPartialState.StartAppAndNotEndpoint           -> oldViewState.copy(
                    editMode = true
                )

                is SettingConnectionPartialState.IncorrectUrl                     -> oldViewState.copy(
                    currentConnectionUrl = partial.url,
                    selectedIndex =
                    oldViewState.listAboveEndpoint.indexOfFirst { it == partial.url },
                    editMode = false,
                    errorServerPath = true
                )

                is SettingConnectionPartialState.CorrectUrl                       -> oldViewState.copy(
                    currentConnectionUrl = partial.url,
                    selectedIndex =
                    oldViewState.listAboveEndpoint.indexOfFirst { it == partial.url },
                    editMode = false,
                    errorServerPath = false
                )

                is SettingConnectionPartialState.HasBeenSynchronized              -> oldViewState.copy(
                    hasBeenSynchronized = partial.synchronized
                )
            }
        }
}
