/*
 * Drives a synchronization progress screen in MVI style. Repository sync statuses, a one-shot
 * cancel intent and a one-second timer are merged into partial states. A reducer folds those
 * partial states into view states, and only changed states are rendered. Separate side-effect
 * subscriptions on the same shared stream push operation-log entries when sync ends or fails. On
 * success they also navigate to the authorization screen. The view state carries the latest status
 * and the stage start time, which cancellation and the elapsed-time display read back.
 */
package com.torvinix.presentation.presention.auth

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.Login
import com.torvinix.domain.entity.synchronization.SyncProcessPartialState
import com.torvinix.domain.entity.synchronization.SyncProcessViewState
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.SynchronizationRepository
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.domain.system.logging.SyncResult
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.joda.time.DateTime

import timber.log.Timber

/**
 * The injected login is the access subject attached to every operation this presenter logs.
 */
class SyncProcessPresenter @Inject constructor(
    private val syncRepository: SynchronizationRepository,
    private val navigationActionRelay: NavigationActionRelay,
    @Login private val login: String,
    private val operationRelay: OperationRelay,
    private val resourceManager: ResourceManager,
    private val resourceRepository: ResourceRepository,
    private val appPrefs: AppPrefsProvider
) : BaseMviPresenter<SyncProcessView, SyncProcessViewState>() {

    override fun bindIntents() {
        // share() lets the side-effect subscriptions and the state scan use one subscription to
        // the merged stream instead of one each.
        val actions = getActions().share()

        val initialState = getInitialState()

        subscribeActions(actions)

        // scan emits initialState first and then one state per partial change.
        // distinctUntilChanged drops any state equal to the previous one, so Nothing and repeated
        // statuses cause no extra render.
        val states = actions.scan(initialState, stateReducer).distinctUntilChanged()

        subscribeViewState(states, SyncProcessView::render)
    }

    /**
     * Pure fold except for reading the clock and resources. Every branch returns a full view state
     * derived from the previous one.
     */
    val stateReducer = BiFunction<SyncProcessViewState, SyncProcessPartialState, SyncProcessViewState> { oldState, partialChange ->
        when (partialChange) {
            // Elapsed seconds of the current stage
            is SyncProcessPartialState.Time -> oldState.changeCurrentState {
                // The tick value is ignored; elapsed time comes from the wall clock. For example,
                // startTime 10000 ms and now 12500 ms gives 2, because integer division truncates.
                it.copy(time = (System.currentTimeMillis() - oldState.startTime) / 1000)
            }
            is SyncProcessPartialState.Canceled -> oldState.copy(canceled = true)
            is SyncProcessPartialState.SyncStatusChanged -> statusChanged(
                oldState,
                partialChange.status
            )
            // Returns the same instance, so distinctUntilChanged suppresses the render.
            SyncProcessPartialState.Nothing -> oldState
        }
    }

    private fun statusChanged(
        oldState: SyncProcessViewState,
        newStatus: SynchronizationStatus
    ): SyncProcessViewState {
        // Logs the state before each status change at error level.
        Timber.e(oldState.toString())

        val state = when (newStatus) {
            // Started and RollBackCompleted only copy the screen-level startTime into the current
            // stage. No stage advances.
            SynchronizationStatus.Started -> oldState.changeCurrentState {
                it.copy(startTime = oldState.startTime)
            }
            is SynchronizationStatus.RollBackCompletedStatus -> oldState.changeCurrentState {
                it.copy(startTime = oldState.startTime)
            }
            is SynchronizationStatus.PendingStatus -> oldState.copy(
                pendingState = oldState.pendingState.copy(
                    devicesBefore = newStatus.tabletsBeforeCount ?: 0
                )
            )
            // The stage-transition pattern used below is to mark the current stage COMPLETED
            // first, then reset startTime so the timer restarts from zero, then set the next stage
            // IN_PROCESS. The order matters because changeCurrentState runs on oldState, before
            // the next stage is marked.
            SynchronizationStatus.RollBackStatus -> oldState.changeCurrentState {
                it.copy(step = SyncProcessViewState.Step.COMPLETED)
            }.copy(
                startTime = System.currentTimeMillis(),
                rollBackState = oldState.rollBackState.copy(
                    step = SyncProcessViewState.Step.IN_PROCESS
                ),
                processStateHint = resourceManager.getString(R.string.syncStarted)
            )
            SynchronizationStatus.DischargingStatus -> oldState.changeCurrentState {
                it.copy(step = SyncProcessViewState.Step.COMPLETED)
            }.copy(
                startTime = System.currentTimeMillis(),
                dischargingState = oldState.dischargingState.copy(
                    step = SyncProcessViewState.Step.IN_PROCESS
                )
            )
            is SynchronizationStatus.DownloadStatus -> oldState.changeCurrentState {
                // Download starts the loading stage. Unlike RollBackStatus, it leaves
                // processStateHint unchanged.
                it.copy(step = SyncProcessViewState.Step.COMPLETED)
            }.copy(
                startTime = System.currentTimeMillis(),
                loadingState = oldState.loadingState.copy(
                    step = SyncProcessViewState.Step.IN_PROCESS
                )
            )
            is SynchronizationStatus.LoadFinish -> oldState.changeCurrentState {
                // Entering processing resets progress to 0 of the announced totalAttributes.
                it.copy(step = SyncProcessViewState.Step.COMPLETED)
            }.copy(
                startTime = System.currentTimeMillis(),
                processingState = oldState.processingState.copy(
                    step = SyncProcessViewState.Step.IN_PROCESS,
                    totalAttributes = newStatus.totalAttributes,
                    processedAttributes = 0
                )
            )
            is SynchronizationStatus.ProcessingAttributes -> oldState.changeCurrentState {
                // Progress updates overwrite total and offset only. For example, offset 40 and
                // total 100 show 40 of 100. The stage step and startTime stay as they are.
                oldState.processingState.copy(
                    totalAttributes = newStatus.total,
                    processedAttributes = newStatus.offset
                )
            }
            // End completes the current stage without resetting startTime, so the timer keeps
            // counting from the last stage start.
            SynchronizationStatus.EndStatus -> oldState.changeCurrentState {
                it.copy(step = SyncProcessViewState.Step.COMPLETED)
            }.copy(
                processStateHint = resourceManager.getString(R.string.syncEnded)
            )
            SynchronizationStatus.HasUnhandledErrors ->
                oldState.changeCurrentState {
                    // Completes the stage normally, but the hint names the last synced journals
                    // read from preferences.
                    it.copy(step = SyncProcessViewState.Step.COMPLETED)
                }.copy(
                    processStateHint =
                    resourceManager.getString(
                        R.string.other_sync_upload_error_text,
                        appPrefs.lastSyncJournalName,
                        appPrefs.lastSyncAttributeJournalName
                    )
                )
            is SynchronizationStatus.Error -> oldState.changeCurrentState {
                // Marks the stage ERROR and picks a hint by the failed step, checked in this
                // order: rollback, discharging, pending, download, then the status's own message,
                // and the generic text only if that message is empty. For example, a discharging
                // failure shows the upload error with both journal names.
                it.copy(step = SyncProcessViewState.Step.ERROR)
            }.copy(
                processStateHint = if (newStatus.step == SynchronizationStatus.RollBackStatus) {
                    resourceManager.getString(R.string.roll_back_error_text)
                } else {
                    if (newStatus.step == SynchronizationStatus.DischargingStatus) {
                        resourceManager.getString(
                            R.string.upload_error_text,
                            appPrefs.lastSyncJournalName,
                            appPrefs.lastSyncAttributeJournalName
                        )
                    } else {
                        if (newStatus.step is SynchronizationStatus.PendingStatus) {
                            resourceManager.getString(R.string.pendingStateError)
                        } else {
                            if (newStatus.step is SynchronizationStatus.DownloadStatus) {
                                resourceManager.getString(R.string.download_sync_status_error_text)
                            } else {
                                if (newStatus.additionalUserMessage.isNotEmpty()) {
                                    newStatus.additionalUserMessage
                                } else {
                                    resourceManager.getString(R.string.something_wrong_text)
                                }
                            }
                        }
                    }
                }
            )
        }

        // The status is always stored last, so cancelAction's last-state lookup sees the most
        // recent status.
        return state.copy(status = newStatus)
    }

    private fun subscribeActions(actions: Observable<SyncProcessPartialState>) {
        // On EndStatus, the success sync is logged, then the admin auto-logout, and only then is
        // navigation to authorization pushed.
        bind(
            actions.ofType(SyncProcessPartialState.SyncStatusChanged::class.java)
                .map { it.status }
                .ofType(SynchronizationStatus.EndStatus::class.java)
                .subscribe {
                    operationRelay.pushOperation(
                        Operation.SyncOperation(
                            SyncResult.SuccessSync(
                                resourceRepository.getResultSuccess()
                            ),
                            resourceRepository.getSynchronizationText()
                        ).setAccessSubject(login)
                    )

                    logAdminLogOutOperation()

                    navigationActionRelay.pushAction(
                        NavigationAction.SignIn.Authorization
                    )
                }
        )

        // Errors in the pending stage are not logged and do not trigger the logout entry. Errors
        // in other stages log an unsuccessful sync carrying the additional message.
        bind(
            actions.ofType(SyncProcessPartialState.SyncStatusChanged::class.java)
                .map { it.status }
                .ofType(SynchronizationStatus.Error::class.java)
                .filter { it.step !is SynchronizationStatus.PendingStatus }
                .subscribe {
                    operationRelay.pushOperation(
                        Operation.SyncOperation(
                            SyncResult.Unsuccessful(
                                resourceRepository.getResultUnSuccess()
                            ),
                            resourceRepository.getSynchronizationText()
                        )
                            .setAccessSubject(login)
                            .withAdditionalData(it.additionalUserMessage)
                    )

                    // No navigation on error; the screen stays to show the error hint.
                    logAdminLogOutOperation()
                }
        )
    }

    /**
     * Logs the admin auto-logout with the success result text for the same login. It is shared by
     * the success and error paths.
     */
    private fun logAdminLogOutOperation() {
        Operation.AdminAutoLogOutOperation(
            resourceRepository.getResultSuccess(),
            resourceRepository.getLogOutTryServer()
        ).apply { setAccessSubject(login) }.also {
            operationRelay.pushOperation(it)
        }
    }

    private fun getActions(): Observable<SyncProcessPartialState> {
        // Each repository status becomes one SyncStatusChanged partial state.
        val synchronizeAction = syncRepository.synchronize()
            .map {
                SyncProcessPartialState.SyncStatusChanged(
                    it
                )
            }

        // Only the pending stage can be cancelled
        val cancelAction = intent(SyncProcessView::cancelIntent)
            .take(1)
            .switchMapWithLastState {
                // status comes from the last rendered state. Because of take(1), a tap outside the
                // pending stage yields Nothing, and later taps are not handled at all.
                if (status is SynchronizationStatus.PendingStatus) {
                    // The repository is told to cancel before Canceled is emitted, so the reducer
                    // sets canceled after the cancel request.
                    syncRepository.cancel()
                    return@switchMapWithLastState Observable.just<SyncProcessPartialState>(
                        SyncProcessPartialState.Canceled
                    )
                }

                return@switchMapWithLastState Observable.just<SyncProcessPartialState>(SyncProcessPartialState.Nothing)
            }

        // Ticks every second on the main thread. Each tick makes the reducer recompute elapsed
        // time.
        val timerAction = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { SyncProcessPartialState.Time(it) }

        // The three sources are interleaved as they arrive, and the merged stream is what
        // bindIntents shares.
        return Observable.merge(
            synchronizeAction,
            cancelAction,
            timerAction
        )
    }

    /**
     * Builds the title from the current moment, formatted as day.month.year plus 24-hour time. The
     * hint starts as the pending text. Other fields keep their declared defaults.
     */
    private fun getInitialState(): SyncProcessViewState {
        val nowDate = DateTime.now()

        val nowDateStr = nowDate.toString("dd.MM.yyyy")
        val nowTimeStr = nowDate.toString("HH:mm:ss")

        val title = resourceManager.getString(R.string.syncStartedDate, nowDateStr, nowTimeStr)
        val pending = resourceManager.getString(R.string.pendingHint)

        // startTime is set here so the first timer ticks count from screen start.
        return SyncProcessViewState(
            startTime = System.currentTimeMillis(),
            startText = title,
            processStateHint = pending
        )
    }
}
