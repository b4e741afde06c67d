/*
 * Runs the rollback stage after the pending stage completes with a final non-cancelled
 * PendingStatus. It asks whether unhandled sync errors exist. If they do, it deletes the devices
 * journal collection for this sync and emits HasUnhandledErrors. If not, it marks the sync record
 * as rolling back, handles timeouts, rolls back, and emits RollBackCompletedStatus. Failures
 * become Error items; an HttpException during rollback also marks the record with the
 * rollback-error status. The stream ends at the first terminal status.
 */
package com.torvinix.data.service.synchronization.managers

import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.synchronization.RollBackManager
import com.torvinix.data.service.synchronization.TimeoutHandler
import com.torvinix.data.service.synchronization.UnhandledSyncErrorsChecker
import com.torvinix.data.service.synchronization.dischargers.SyncStatusUpdater
import com.torvinix.data.service.uuids.DEVICES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.ROLL_BACK_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.ROLL_BACK_STATUS_OBJECT_UUID
import com.torvinix.domain.entity.synchronization.SyncParams
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import javax.inject.Inject
import retrofit2.HttpException

class ErrorsManager @Inject constructor(
    private val unhandledSyncErrorsChecker: UnhandledSyncErrorsChecker,
    private val api: ProtectedNetworkApi,
    private val syncStatusUpdater: SyncStatusUpdater,
    private val timeoutHandler: TimeoutHandler,
    private val rollBackManager: RollBackManager
) {
    fun getErrorHandlingProcessObservable(
        pendingProcess: Observable<SynchronizationStatus>
    ): Observable<SynchronizationStatus> {
        // takeLast(1) means nothing runs until the pending stream completes, and only its last
        // PendingStatus counts.
        return pendingProcess
            .ofType(SynchronizationStatus.PendingStatus::class.java)
            .takeLast(1)
            .filter { !it.cancelled }
            .flatMap {
                // Deferring starts the error check only when the flatMap subscribes.
                Observable.defer { checkForErrorsAndRollBack(it) }
            }
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
            .takeUntil(Predicate { rollBackIsOver(it) })
            // Subscribed by the merged stream and by the discharge stage: one run serves both.
            .share()
    }

    private fun checkForErrorsAndRollBack(pendingStatus: SynchronizationStatus.PendingStatus): Observable<SynchronizationStatus> {
        return unhandledSyncErrorsChecker.checkForSyncErrors()
            .flatMapObservable { hasSyncErrors ->
                val syncParams = requireNotNull(pendingStatus.syncParams)
                if (!hasSyncErrors) {
                    // concatWith orders the work: the RollBackStatus update must complete before
                    // timeouts and rollback start. handleRollBackErrors wraps both steps. For
                    // example, a failed rollback emits RollBackStatus, then writes the
                    // rollback-error status, then emits Error.
                    setStatusRollBack(syncParams)
                        .concatWith(rollBack(syncParams))
                        .handleRollBackErrors(syncParams)
                } else {
                    // Deletion errors are not handled here; they go to the outer onErrorReturn.
                    notifyHasUnhandledErrors(syncParams)
                }
            }
    }

    private fun notifyHasUnhandledErrors(syncParams: SyncParams): Observable<SynchronizationStatus.HasUnhandledErrors> {
        return api.deleteCollection(
            DEVICES_JOURNAL_OBJECT_UUID,
            syncParams.syncId
        ).andThen(Observable.just(SynchronizationStatus.HasUnhandledErrors))
    }

    private fun setStatusRollBack(syncParams: SyncParams): Observable<SynchronizationStatus> {
        return syncStatusUpdater.updateSyncStatus(syncParams.syncRecordId, ROLL_BACK_STATUS_OBJECT_UUID)
            .andThen(Observable.just(SynchronizationStatus.RollBackStatus))
    }

    private fun rollBack(syncParams: SyncParams): Observable<SynchronizationStatus> {
        // Timeouts for the same sync record are handled before the rollback itself starts.
        return timeoutHandler.handleTimeouts(syncParams.syncRecordId)
            .andThen(rollBackManager.rollback(syncParams.syncRecordId))
            .andThen(Observable.just(SynchronizationStatus.RollBackCompletedStatus(syncParams)))
    }

    private fun Observable<SynchronizationStatus>.handleRollBackErrors(
        syncParams: SyncParams
    ): Observable<SynchronizationStatus> {
        // onErrorResumeNext replaces the failure with an ending, so subscribers see Error rather
        // than a raw error. If the rollback-error status write itself fails, that new exception
        // reaches the outer onErrorReturn.
        return this.onErrorResumeNext { e: Throwable ->
            if (e is HttpException) {
                syncStatusUpdater.updateSyncStatus(syncParams.syncRecordId, ROLL_BACK_ERROR_OBJECT_UUID)
                    .andThen(Observable.just(SynchronizationStatus.Error(exception = e)))
            } else Observable.just(SynchronizationStatus.Error(exception = e))
        }
    }

    /**
     * Exactly the three outcomes checkForErrorsAndRollBack can end with; each one stops the
     * stream.
     */
    private fun rollBackIsOver(status: SynchronizationStatus): Boolean {
        return status is SynchronizationStatus.RollBackCompletedStatus ||
                status is SynchronizationStatus.Error ||
                status is SynchronizationStatus.HasUnhandledErrors
    }
}
