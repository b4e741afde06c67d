/*
 * Drives the pending phase of a sync: starts pending on the pending service and returns its status
 * stream, which ends once no tablets are queued ahead. The first pending status also starts
 * pinging for that status's sync record. cancelPending stops pinging before cancelling sync, while
 * stopPing only stops pinging.
 */
package com.torvinix.data.service.synchronization.managers

import com.torvinix.data.service.synchronization.PendingService
import com.torvinix.data.service.synchronization.SyncPingService
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import timber.log.Timber

class PendingManager @Inject constructor(
    private val pendingService: PendingService,
    private val pingService: SyncPingService
) {

    /**
     * startPending is called before either subscription is made. The ping subscription is owned by
     * the caller's disposable, takes just one status and only logs its errors.
     */
    fun getPendingProcessObservable(
        compositeDisposable: CompositeDisposable
    ): Observable<SynchronizationStatus> {
        pendingService.startPending()
        pendingService.pendingChanges()
            .take(1)
            .flatMapCompletable { status: SynchronizationStatus.PendingStatus ->
                pingService.startPing(status.syncParams.syncRecordId)
            }
            .subscribe({ }, { err -> Timber.e(err) })
            .let { compositeDisposable.add(it) }
        // An upstream error becomes a single Error status that completes the stream. The status
        // with tabletsBeforeCount 0 is still emitted before completion, and share lets subscribers
        // use one upstream subscription.
        return pendingService.pendingChanges()
            .ofType(SynchronizationStatus::class.java)
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
            // pending is over once no tablets are queued ahead
            .takeUntil { status ->
                status is SynchronizationStatus.PendingStatus && status.tabletsBeforeCount == 0
            }.share()
    }

    fun cancelPending() {
        pingService.stopPing()
        pendingService.cancelSync()
    }

    fun stopPing() {
        pingService.stopPing()
    }
}
