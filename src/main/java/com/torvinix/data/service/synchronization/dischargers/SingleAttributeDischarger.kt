/*
 * Uploads one locally changed attribute of an object to the server and tracks its sync status.
 * dischargeAttribute picks a path by attribute type. File attributes upload the stored file and
 * then put the value the server returns. Other attributes are resolved by the collision solver,
 * saved locally and then put. Either path runs between a Pending and a Completed status write, so
 * Completed is written only after the upload finishes without error.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.MediaInfo
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.synchronization.collisions.CollisionSolver
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import io.reactivex.Completable
import javax.inject.Inject

class SingleAttributeDischarger @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val fileProvider: FileProvider,
    private val attributeRecordStatusUploader: AttributeRecordStatusUploader,

    private val collisionSolver: CollisionSolver,
) {

    /**
     * Defer makes the name change and the choice of path happen at each subscription, not when the
     * Completable is built; the caller's attr object is itself changed.
     */
    fun dischargeAttribute(objId: String, attr: AttributeInfo): Completable =
        Completable.defer {
            // Both paths send this name: the file path copies it into a new AttributeInfo, and the
            // simple path's copy keeps it.
            attr.name = "forvalidation"

            // Type 7 is a file attribute; everything else goes through collision solving.
            val result = when (attr.type) {
                7 -> dischargeFileAttribute(objId, attr)
                else -> dischargeSimpleAttribute(objId, attr)
            }

            withLogProcessWithRecords(objId, attr.id, result)
        }

    /**
     * If the solved result has shouldDischarge false, the Maybe is empty and the chain completes
     * without writing anything locally or remotely.
     */
    private fun dischargeSimpleAttribute(objId: String, attr: AttributeInfo): Completable =
        collisionSolver
            .solve(objId, attr.id)
            .filter { it.shouldDischarge }
            .flatMapCompletable {
                // The solved value is stored locally first, and the network put starts only after
                // that write completes.
                attributeRecordStatusUploader.updateNewValue(objId, attr.id, attr.type, it.solvedValue)
                    .andThen(
                        api.putAttributes(
                            objId,
                            listOf(attr.copy(value = it.solvedValue))
                        )
                    )
            }

    private fun dischargeFileAttribute(objId: String, attr: AttributeInfo): Completable {
        // A value that is not a MediaInfo, including null, fails the returned Completable with
        // IllegalArgumentException instead of throwing while the chain is built.
        val fileInfo = (attr.value as? MediaInfo) ?: return Completable.error(
            IllegalArgumentException("Could Not Upload File! Check object $objId attribute ${attr.id} MediaInfo!")
        )

        // The server's reply to the file upload becomes the attribute value; the local file is
        // deleted only after putAttributes completes, so on any error it stays on disk.
        return api.putFile(
            fileProvider.getFile(fileInfo.id, fileInfo.extension, fileInfo.mediaType, fileInfo.name)
        )
            .map { AttributeInfo(attr.id, attr.name, attr.type, it, false) }
            .flatMapCompletable { api.putAttributes(objId, listOf(it)) }
            .doOnComplete {
                fileProvider.deleteFile(fileInfo.name, fileInfo.extension)
            }
    }

    private fun withLogProcessWithRecords(
        objectId: String,
        attributeId: String,
        action: Completable,
    ): Completable {
        // If action errors, the Completed write never runs and the record stays Pending.
        return attributeRecordStatusUploader
            .updateAttributeRecordSyncStatus(objectId, attributeId, AttributeSyncStatus.Pending)
            .andThen(action)
            .andThen(
                attributeRecordStatusUploader.updateAttributeRecordSyncStatus(objectId, attributeId, AttributeSyncStatus.Completed)
            )
    }
}
