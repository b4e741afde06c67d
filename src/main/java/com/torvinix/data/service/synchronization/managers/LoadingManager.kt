/*
 * Runs the loading stage after the discharge stage completes with a DownloadStatus. It optionally
 * snapshots files, clears storage, loads data, marks the sync record completed, and emits
 * LoadFinish with the loader's total. It stores last sync status 2 before this work runs, which
 * lets a later run skip discharging and the snapshot. Two separate entry points handle setup of
 * loaded items and final status correction, which ends with EndStatus.
 */
package com.torvinix.data.service.synchronization.managers

import com.torvinix.data.service.synchronization.FilesSnapshotSaver
import com.torvinix.data.service.synchronization.StorageCleaner
import com.torvinix.data.service.synchronization.TabletObjectSyncStatusUpdater
import com.torvinix.data.service.synchronization.dischargers.SyncStatusUpdater
import com.torvinix.data.service.synchronization.loaders.DataLoader
import com.torvinix.data.service.uuids.COMPLETED_FOR_SYNC_OBJECT_UUID
import com.torvinix.data.service.uuids.SUCCESS_SYNC_OBJECT_UUID
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

class LoadingManager @Inject constructor(
    private val prefs: NetworkPrefsProvider,
    private val filesSnapshotSaver: FilesSnapshotSaver,
    private val cleaner: StorageCleaner,
    private val loader: DataLoader,
    private val syncStatusUpdater: SyncStatusUpdater,
    private val tabletObjectSyncStatusUpdater: TabletObjectSyncStatusUpdater
) {
    fun getLoadingProcessObservable(
        dischargeProcessObservable: Observable<SynchronizationStatus>
    ): Observable<SynchronizationStatus> {
        return dischargeProcessObservable
            .ofType(SynchronizationStatus.DownloadStatus::class.java)
            .takeLast(1)
            .flatMap {
                // Both flags are read before the write below, so they see the same stored value.
                // Stored 3 gives a snapshot and dischargeSkipped false; stored 2 gives no snapshot
                // and dischargeSkipped true.
                val backupRequired = prefs.lastSyncStatus != 2

                val backupFilesTask = if (backupRequired) {
                    filesSnapshotSaver.makeFilesSnapshot()
                } else Completable.complete()

                val dischargeSkipped = prefs.lastSyncStatus == 2
                // Marks that discharging is done and loading has started
                prefs.lastSyncStatus = 2

                // The steps run in strict sequence. The inner onErrorReturn turns any step's
                // failure into a single Error item.
                backupFilesTask
                    .andThen(cleaner.clearStorage())
                    .andThen(loader.load(it.syncParams, dischargeSkipped))
                    .andThen(syncStatusUpdater.updateSyncStatus(it.syncParams.syncRecordId, COMPLETED_FOR_SYNC_OBJECT_UUID))
                    .andThen(loader.getTotalAttributes().flatMap { total ->
                        Observable.just<SynchronizationStatus>(SynchronizationStatus.LoadFinish(total))
                    })
                    .onErrorReturn { SynchronizationStatus.Error(exception = it) }
            }
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
            .share()
    }

    fun getSetupProcessObservable(offset: Int, total: Int?, step: Int): Observable<SynchronizationStatus> {
        // Errors here are not converted into Error items; they reach the subscriber as is.
        return loader.setupLoadedItems(offset, total, step)
    }

    fun updateSyncStatus(): Observable<SynchronizationStatus> {
        // fromAction runs only after both earlier steps complete. If either fails, last sync
        // status keeps its previous value and Error is emitted instead of EndStatus.
        return loader.correctTasksStatuses()
            .andThen(tabletObjectSyncStatusUpdater.updateLastSyncStatus(SUCCESS_SYNC_OBJECT_UUID))
            .andThen(Completable.fromAction {
                prefs.lastSyncStatus = 1
            })
            .andThen(Observable.just<SynchronizationStatus>(SynchronizationStatus.EndStatus))
            .onErrorReturn { SynchronizationStatus.Error(exception = it) }
    }
}
