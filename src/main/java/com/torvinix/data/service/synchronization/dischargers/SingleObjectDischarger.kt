/*
 * Pushes locally created objects to the server and moves local data over to the id the server
 * assigns. Both entry points create the object remotely, then store the returned id through
 * objectDao.updateIdAndMarkDischarged. After that, changeRefs points reference attributes and
 * children's parent ids from the old local id to the new one. dischargeObject also moves
 * record-map entries to the new id, writes that id into the object's record on the server and
 * wraps the work in Process and Completed statuses; the collection path does none of these.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.newObject
import com.torvinix.data.models.NewObject
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.models.syncModels.AttributeRecordMap
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.OBJECT_ID_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import io.reactivex.Completable
import javax.inject.Inject
import timber.log.Timber

class SingleObjectDischarger @Inject constructor(
    private val api: ProtectedNetworkApi,

    private val objectDao: ObjectDao,
    private val attributeRecordMap: AttributeRecordMap,

    private val statusUploader: AttributeRecordStatusUploader,
) {

    /**
     * Creates the object inside the collection held by collectionHolderId under attributeId; the
     * local id swap and reference rewiring start only after the server returns the created object.
     */
    fun dischargeCollectionObject(info: ObjectInfo, collectionHolderId: String, attributeId: String): Completable {
        return api.addToCollection(
            info.newObject().copy(name = "forvalidation"),
            collectionHolderId,
            attributeId,
        ).map {
            // The row takes the server id first, while references are still looked up by the old
            // id in changeRefs.
            objectDao.updateIdAndMarkDischarged(info.id, it.objectInfo.id)
            it.objectInfo.id
        }.flatMapCompletable { changeRefs(info.id, it) }
    }

    /**
     * The Process status is written under the old local id, while Completed is written under the
     * new server id after attributeRecordMap.changeIds has moved the records.
     */
    fun dischargeObject(info: ObjectInfo): Completable = Completable.defer {
        statusUploader.updateAttributeRecordSyncStatus(info.id, null, AttributeSyncStatus.Process)
            .andThen(Completable.defer {
                // toCreateFormat strips the attributes, so only the bare object is created here.
                api.createObject(toCreateFormat(info), info.parentId)
                    .map {
                        objectDao.updateIdAndMarkDischarged(info.id, it.id)
                        it.id
                    }
                    .flatMapCompletable { id ->
                        changeRefs(info.id, id)
                            .andThen(Completable.fromAction {
                                // Must run before updateObjectIdInRecord, which looks the record
                                // up by the new id.
                                attributeRecordMap.changeIds(info.id, id)
                            }).andThen(
                                updateObjectIdInRecord(id)
                            ).andThen(
                                statusUploader.updateAttributeRecordSyncStatus(id, null, AttributeSyncStatus.Completed)
                            )
                    }
            }).doOnComplete { Timber.e("$info discharged") }
    }

    /**
     * For example, with oldId a1 and newId s9, an attribute whose ref points to a1 gets a copy of
     * that ref with id s9 and is reinserted; then children whose parentId is a1 get s9. An
     * attribute with a null valueModelRef gets a null value.
     */
    private fun changeRefs(oldId: String, newId: String): Completable {
        return objectDao.getAttributesReferencedTo(oldId)
            .flattenAsFlowable { it }
            .map { attr ->
                attr.apply {
                    this.setValue(this.valueModelRef?.copy(id = newId))
                }
            }.toList()
            .map { objectDao.insertAttributes(it) }
            .ignoreElement()
            .andThen(updateParentIds(oldId, newId))
    }

    private fun updateObjectIdInRecord(newId: String): Completable {
        return Completable.defer {
            // Expects a record with the new id and no attribute id to exist after changeIds; if
            // there is none, the throw inside defer fails the Completable.
            val recordId = attributeRecordMap.getRecordByObjectIdAndAttributeId(newId, null)?.id!!
            // The new object id is sent as a type 2 value under OBJECT_ID_ATTRIBUTE_UUID on the
            // record object.
            api.putAttributes(
                recordId,
                listOf(AttributeInfo(OBJECT_ID_ATTRIBUTE_UUID, "forvalidation", 2, newId, false))
            )
        }
    }

    private fun updateParentIds(oldId: String, newId: String): Completable {
        // fromCallable holds the DAO update until subscription and discards its return value.
        return Completable.fromCallable {
            objectDao.updateParentId(oldId, newId)
        }
    }

    private companion object {
        /**
         * Keeps every other field of the new-object form and replaces only the attributes with an
         * empty map.
         */
        fun toCreateFormat(info: ObjectInfo): NewObject = info.newObject().copy(attributes = emptyMap())
    }
}
