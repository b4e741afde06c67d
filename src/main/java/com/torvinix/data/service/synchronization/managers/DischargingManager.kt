/*
 * Runs the discharging stage once the rollback stage has completed and reached
 * RollBackCompletedStatus. The stored last sync status decides between a real discharge
 * (discharger, then old-record removal) and a skip. Both paths emit DischargingStatus and then
 * DownloadStatus; the loading stage waits for that DownloadStatus. Any failure becomes an Error
 * item, and the stream stops after the first DownloadStatus or Error.
 */
package com.torvinix.data.service.synchronization.managers

import com.torvinix.data.service.synchronization.OldRecordsRemover
import com.torvinix.data.service.synchronization.dischargers.NewDischarger
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.domain.entity.synchronization.SyncParams
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Observable
import io.reactivex.functions.Predicate
import io.reactivex.Single
import javax.inject.Inject

class DischargingManager @Inject constructor(
    private val newDischarger: NewDischarger,
    private val oldRecordsRemover: OldRecordsRemover,
    private val prefs: NetworkPrefsProvider
) {
    fun getDischargingProcessObservable(
        rollBackProcess: Observable<SynchronizationStatus>
    ): Observable<SynchronizationStatus> {
        // ofType plus takeLast(1) waits for the rollback stream to complete and uses only its
        // final completed status. If rollback ended in Error or HasUnhandledErrors, nothing passes
        // and this stream completes empty.
        return rollBackProcess
            .ofType(SynchronizationStatus.RollBackCompletedStatus::class.java)
            .takeLast(1)
            .flatMap {
                // share() lets several subscribers reuse one run, so discharging is not repeated
                // per subscriber.
                Observable.defer {
                    dischargeOrSkip(it.syncParams)
                }
            }
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
            .takeUntil(Predicate { dischargingIsOver(it) })
            .share()
    }

    private fun dischargeOrSkip(syncParams: SyncParams): Observable<SynchronizationStatus> {
        // Deferring reads the prefs value at subscription time. It also delays discharge(), whose
        // write of 3 happens as soon as the method is called.
        return Observable.defer {
            // Status 2 is stored before loading starts, so discharging has already been done
            when (prefs.lastSyncStatus) {
                2 -> skipDischarging(syncParams)
                else -> discharge(syncParams)
            }
        }
    }

    /**
     * Emits the same two statuses as a successful discharge, so downstream stages cannot tell a
     * skip from a real run.
     */
    private fun skipDischarging(syncParams: SyncParams): Observable<SynchronizationStatus> {
        return Observable
            .just<SynchronizationStatus>(SynchronizationStatus.DischargingStatus)
            .concatWith(Single.just(SynchronizationStatus.DownloadStatus(syncParams)))
    }

    private fun discharge(syncParams: SyncParams): Observable<SynchronizationStatus> {
        // This is written before any discharging starts. A run interrupted from here on leaves a
        // value other than 2, so the next run discharges again.
        prefs.lastSyncStatus = 3
        // Each step starts only after the previous one completes. startWith puts DischargingStatus
        // before everything, and a failure in any step yields Error without DownloadStatus.
        return newDischarger.discharge(syncParams)
            .andThen(oldRecordsRemover.removeOldRecords())
            .andThen(Observable.just<SynchronizationStatus>(SynchronizationStatus.DownloadStatus(syncParams)))
            .startWith(Observable.just(SynchronizationStatus.DischargingStatus))
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
    }

    /**
     * takeUntil still emits the matching status before it completes, so subscribers receive the
     * terminal item.
     */
    private fun dischargingIsOver(status: SynchronizationStatus): Boolean {
        return status is SynchronizationStatus.DownloadStatus ||
                status is SynchronizationStatus.Error
    }
}
