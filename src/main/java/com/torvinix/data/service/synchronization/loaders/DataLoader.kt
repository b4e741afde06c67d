/*
 * Runs the download phase of a synchronization. load first marks the sync record as loading on the
 * device. When discharge was skipped, it also updates the sync time and last status. It then runs
 * the full load on the IO scheduler, calling each loader in a fixed sequence, with every step
 * wrapped in profile under its own label. Attribute cleanup, task status correction and the
 * attribute total are separate public entry points that load never calls, so the caller decides
 * when to run them.
 */
package com.torvinix.data.service.synchronization.loaders

import com.torvinix.data.service.synchronization.TabletObjectSyncStatusUpdater
import com.torvinix.data.service.synchronization.dischargers.SyncStatusUpdater
import com.torvinix.data.service.synchronization.filters.AttributeCleaner
import com.torvinix.data.service.uuids.COMPLETIONS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.LOADING_ON_DEVICE_OBJECT_UUID
import com.torvinix.data.service.uuids.RESULTS_OF_SURVEYS_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.ROOT_FOLDER_REFERENCES_OBJECT_UUID
import com.torvinix.data.system.utils.profile
import com.torvinix.domain.entity.synchronization.SyncParams
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import com.torvinix.domain.system.SchedulersProvider
import io.reactivex.Completable
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Загрузчик информации (объекты, файлы, коллекции)
 */
class DataLoader @Inject constructor(
        private val scheduler: SchedulersProvider,
        private val objectsLoader: ObjectsLoader,
        private val parentRelationsLoader: ParentRelationsLoader,
        private val collectionsLoader: CollectionsLoader,
        private val filesLoader: FilesLoader,
        private val mapLoader: MapElementLoader,
        private val attributeCleaner: AttributeCleaner,
        private val syncStatusUpdater: SyncStatusUpdater,
        private val taskStatusCorrector: TaskStatusCorrector,
        private val tabletObjectSyncStatusUpdater: TabletObjectSyncStatusUpdater
) {
    /**
     * The defer postpones building the whole chain, including the tablet status calls, until
     * subscription. For example, with dischargeSkipped false, the middle step is an
     * already-completed Completable and the chain goes straight from the status update to
     * fullLoad.
     */
    fun load(syncParams: SyncParams, dischargeSkipped: Boolean): Completable = Completable.defer {
        val onDischargeSkipped = if (dischargeSkipped)
            tabletObjectSyncStatusUpdater.updateTime(syncParams.syncRecordId)
                    .andThen(tabletObjectSyncStatusUpdater.updateLastSyncStatus(""))
        else
            Completable.complete()
        // The steps joined by andThen run strictly one after another. An error in any step stops
        // the chain, so later steps, including the full load, are skipped.
        syncStatusUpdater.updateSyncStatus(
                syncId = syncParams.syncRecordId,
                syncStatusId = LOADING_ON_DEVICE_OBJECT_UUID
        )
                .andThen(profile(onDischargeSkipped, "discharge skipped"))
                .andThen(profile(fullLoad(), "loading completed"))
                .subscribeOn(scheduler.io())
    }

    /**
     * The order is fixed: objects, collections, children of three fixed folder objects, files,
     * then the object-to-element map. The first failing step ends the load, and nothing after it
     * runs.
     */
    private fun fullLoad(): Completable = loadObjects()
            .andThen(loadCollections())
            .andThen(loadParentRelations(COMPLETIONS_FOLDER_OBJECT_UUID))
            .andThen(loadParentRelations(ROOT_FOLDER_REFERENCES_OBJECT_UUID))
            .andThen(loadParentRelations(RESULTS_OF_SURVEYS_FOLDER_OBJECT_UUID))
            .andThen(loadFiles())
            .andThen(loadMapObjectIdToElementId())

    /**
     * The offset, total and step values are passed unchanged to the attribute cleaner, and total
     * may be null. Status items are emitted as that cleanup progresses.
     */
    fun setupLoadedItems(offset: Int, total: Int?, step: Int): Observable<SynchronizationStatus> =
            cleanAttributes(offset, total, step)

    /**
     * Each private loader wrapper uses defer, so the underlying loader method is called only when
     * the previous step completes, not when fullLoad builds the chain.
     */
    private fun loadMapObjectIdToElementId(): Completable = Completable.defer {
        profile(mapLoader.mapLoadPairObjectIdToElementId(), "loading map")
    }

    private fun loadObjects(): Completable = Completable.defer {
        profile(objectsLoader.loadObjects(), "loading objects")
    }

    private fun loadCollections(): Completable = Completable.defer {
        profile(collectionsLoader.loadCollections(), "loading collections")
    }

    private fun loadFiles(): Completable = Completable.defer {
        profile(filesLoader.loadFiles(), "loading files")
    }

    /**
     * The given id is passed as the parent whose child relations are loaded.
     */
    private fun loadParentRelations(id: String): Completable = Completable.defer {
        profile(
                parentRelationsLoader.loadChildrenRelationsForObject(parentId = id),
                "load parent relations"
        )
    }

    private fun cleanAttributes(offset: Int, total: Int?, step: Int) =
            attributeCleaner.cleanAttributesReferencedToNonLoadedObject(offset, total, step)

    /**
     * Kept outside load, so task statuses change only when the caller invokes this explicitly.
     */
    fun correctTasksStatuses() = Completable.defer {
        profile(taskStatusCorrector.correctTasksStatuses(), "correct tasks statuses")
    }

    fun getTotalAttributes(): Observable<Int> = attributeCleaner.getTotalAttributes()
}
