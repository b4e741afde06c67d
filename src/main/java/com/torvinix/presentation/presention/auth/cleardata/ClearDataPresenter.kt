/*
 * Drives a confirm-and-wipe screen. On start it loads a count of changed rooms. When the user
 * submits a value that matches that count, it asks the interactor to delete the data. Interactor
 * results flow as partial states through one shared stream. That stream triggers side effects
 * (progress, messages, prefs resets, an operation log entry) and is also folded into view states
 * that are rendered.
 */
package com.torvinix.presentation.presention.auth.cleardata

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.cleardata.ClearDataPartialState
import com.torvinix.domain.entity.cleardata.ClearDataViewState
import com.torvinix.domain.interactor.cleardata.ClearDataInteractor
import com.torvinix.domain.system.logging.ClearDataResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import timber.log.Timber
import javax.inject.Inject

class ClearDataPresenter @Inject constructor(
    private val interactor: ClearDataInteractor,
    private val systemMessage: SystemMessage,
    private val resourceManager: ResourceManager,
    private val operationRelay: OperationRelay,
    private val settingPrefs: SettingConnectionPrefsProvider,
    private val appPrefs: AppPrefsProvider
) : BaseMviPresenter<ClearDataView, ClearDataViewState>() {

    /**
     * ChangedRoomCount passes the database size and the count to copy positionally, so it relies
     * on the order of the view state's first two constructor parameters. Error and Loading leave
     * the state unchanged and act only through side effects.
     */
    private val stateReducer = BiFunction { oldStae: ClearDataViewState, it: ClearDataPartialState ->
        when (it) {
            is ClearDataPartialState.ChangedRoomCount  -> oldStae.copy(
                resourceManager.getDbSize(),
                it.count)

            is ClearDataPartialState.Error,
            is ClearDataPartialState.Loading -> oldStae

            is ClearDataPartialState.DataCleared -> oldStae.copy(roomsCount = it.count, canGoBack = true)
        }
    }

    override fun bindIntents() {
        val initialState = ClearDataViewState()
        // share() lets the side-effect subscriber and the scan below use one upstream
        // subscription, so each load or delete request runs once rather than once per subscriber.
        val actions = getActions().share()
        // This is subscribed before the view state, so for each partial state the messages and
        // prefs changes happen before render receives it.
        subscribeActions(actions)
        // distinctUntilChanged skips render when the reducer returns an equal state, as it does
        // for Error and Loading.
        subscribeViewState(actions.scan(initialState, stateReducer).distinctUntilChanged(), ClearDataView::render)
    }

    private fun subscribeActions(actions: Observable<ClearDataPartialState>) {
        bind( actions.subscribe {
            when (it) {
                is ClearDataPartialState.Loading -> systemMessage.showProgress(it.isLoading)
                is ClearDataPartialState.Error -> {
                    systemMessage.send(resourceManager.getString(R.string.errorHappend))
                    Timber.e(it.error)
                }
                is ClearDataPartialState.DataCleared -> {
                    // A successful wipe also resets the stored server path and the local
                    // authorisation flag, and the log entry records the user name carried by the
                    // result.
                    settingPrefs.currentServerPath = ""
                    appPrefs.setLocalAuthorisation(false)
                    systemMessage.send(resourceManager.getString(R.string.clear_data_all_cleared))
                    operationRelay.pushOperation(Operation.ClearDataOperation(
                        ClearDataResult.SuccessClear(resourceManager.getString(R.string.resultSuccess)),
                        resourceManager.getString(R.string.clear_data_log_title)
                    ).withAdditionalData(
                        if (it.deletedRoomCount != "000")
                            resourceManager.getString(R.string.clear_data_log_room_count, it.deletedRoomCount) else ""
                    ).setAccessSubject(it.userName))
                }
            }
        }
        )
    }

    private fun getActions(): Observable<ClearDataPartialState> = Observable.merge(listOf(
        intent(ClearDataView::deleteClicked).switchMapWithLastState { intent ->
            if ((roomsCount == 0 && intent.second == "000") ||
                (roomsCount != 0 && intent.second == roomsCount.toString())) {
                interactor.deleteData(intent.first, intent.second)
            } else {
                systemMessage.send(resourceManager.getString(R.string.wrong_code))
                Observable.empty()
            }
        },
        intent(ClearDataView::initialLoad).switchMap { interactor.loadChangedRoomCount() }))
}
