/*
 * Uploads local changes to the server as one ordered Completable chain: it clears the discharged
 * mark on all objects, then records and uploads newly created objects while updating the sync
 * status. After that it resolves completion collisions, marks folder attributes as updated, and
 * records and uploads attribute diffs. Updated collections go last. Each stage starts only after
 * the one before it completes. On an HttpException the sync record is flagged as a discharge error
 * that needs an admin, and the error is rethrown; any other error passes through unchanged.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.LocalCreatedObject
import com.torvinix.data.models.ObjectDiff
import com.torvinix.data.service.synchronization.TabletObjectSyncStatusUpdater
import com.torvinix.data.service.synchronization.collisions.IssueCompletionCollisionSolver
import com.torvinix.data.service.synchronization.collisions.UpdatedAttributeMarkerRoomRo
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_OBJECT_UUID
import com.torvinix.data.service.uuids.UNSUCCESSFUL_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.domain.entity.synchronization.SyncParams
import io.reactivex.Completable
import retrofit2.HttpException
import timber.log.Timber
import javax.inject.Inject

class NewDischarger @Inject constructor(
        private val attributeRecordCreator: AttributeRecordCreator,
        private val objectRecordCreator: ObjectRecordCreator,
        private val objectDischarger: ObjectDischarger,
        private val objectsDiffsProvider: ObjectsDiffsProvider,
        private val attributesDischarger: AttributesDischarger,
        private val newObjectsSyncProvider: NewObjectsSyncProvider,
        private val syncStatusUpdater: SyncStatusUpdater,
        private val tabletObjectSyncStatusUpdater: TabletObjectSyncStatusUpdater,
        private val objectDao: ObjectDao,
        private val collectionsDischarger: CollectionsDischarger,
        private val collisionSolver: IssueCompletionCollisionSolver,
        private val updatedAttributeMarkerRoomRo: UpdatedAttributeMarkerRoomRo
) {

    fun discharge(syncParams: SyncParams): Completable {
        // fromCallable runs the DAO call only on subscription and before any upload, so every
        // discharge starts with all objects marked as not discharged.
        return Completable.fromCallable {
            objectDao.markAllObjectsNotDischarged()
        }
                .andThen(actuallyDischarge(syncParams))
                .onErrorResumeNext {
                    // Every error is logged, but only HTTP failures update the sync record.
                    Timber.e(it)

                    if (it is HttpException) {
                        // The server's error body is read once as a string; it stays null when
                        // there is no response or no body, and that null is passed on to
                        // updateErrorMessage.
                        val message = it.response()?.errorBody()?.string()
                        // The status updates run one after another, and the original exception is
                        // re-emitted at the end, so the caller still sees the failure after the
                        // record is updated.
                        syncStatusUpdater.updateSyncStatus(syncParams.syncRecordId, DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID)
                                .andThen(tabletObjectSyncStatusUpdater.updateLastSyncStatus(UNSUCCESSFUL_OBJECT_UUID))
                                .andThen(syncStatusUpdater.updateErrorMessage(syncParams.syncRecordId, message))
                                .andThen(syncStatusUpdater.updateRequireAdmin(syncParams.syncRecordId))
                                .andThen(Completable.error(it))

                    } else Completable.error(it)
                }
    }

    private fun actuallyDischarge(syncParams: SyncParams): Completable {
        // defer builds the chain at subscription time, so created objects are looked up after the
        // not-discharged marks have been cleared.
        return Completable.defer {
            newObjectsSyncProvider.findActuallyCreatedObjectsAndResolveConflicts()
                    .flatMapCompletable { newObjects ->
                        Completable.mergeArray(
                                syncStatusUpdater.updateSyncStatus(syncParams.syncRecordId, DISCHARGING_TO_SERVER_OBJECT_UUID)
                                        .andThen(tabletObjectSyncStatusUpdater.updateTime(syncParams.syncRecordId))
                                        .andThen(tabletObjectSyncStatusUpdater.updateLastSyncStatus("")),
                                createNewObjectRecords(syncParams.syncRecordId, newObjects))
                                .concatWith(dischargeNewObjects())
                    }
                    .andThen(solveCollisions())
                    .andThen(markRoomRoFolderAttributesChanged())
                    .andThen(dischargeAttributes(syncParams))
                    .andThen(collectionsDischarger.dischargeUpdatedCollections())
        }
    }

    private fun markRoomRoFolderAttributesChanged(): Completable {
        return updatedAttributeMarkerRoomRo.markAllRoomRoFolderNucluidAttributesUpdated()
    }

    private fun createNewObjectRecords(syncId: String, newObjects: List<LocalCreatedObject.NewObject>): Completable =
            objectRecordCreator.createNewObjectRecords(syncId, newObjects)

    private fun dischargeNewObjects() = objectDischarger.uploadCreatedObjects()

    private fun solveCollisions(): Completable {
        // defer postpones the call to solveCollisionsForCompletions until subscription, after the
        // earlier stages have finished.
        return Completable.defer {
            collisionSolver.solveCollisionsForCompletions()
        }
    }

    private fun dischargeAttributes(syncParams: SyncParams): Completable {
        return Completable.defer {
            // The diffs are read once, and change records are created for that same list before it
            // is uploaded.
            objectsDiffsProvider.getSortedObjectsDiffs()
                    .flatMapCompletable { objectsDiffs ->
                        createAttributeChangeRecords(objectsDiffs, syncParams.syncRecordId)
                                .andThen(attributesDischarger.dischargeAttributeChanges(objectsDiffs))
                    }
        }
    }


    private fun createAttributeChangeRecords(objectsDiffs: List<ObjectDiff>, syncId: String): Completable =
            attributeRecordCreator.createAttributeChangeRecords(objectsDiffs, syncId)

}
