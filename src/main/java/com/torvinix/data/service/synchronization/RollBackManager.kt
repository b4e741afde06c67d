/*
 * Rolls back the failed synchronizations other than the one whose id is passed in. rollback first
 * loads the attribute sync journal collection and the matching sync records. For those syncs it
 * then cancels their unfinished journal records, hands each completed attribute change-log record
 * to the rollback factory, and finally writes an error message and status onto each sync. These
 * steps are chained with andThen, so each phase starts only after the previous one completes.
 * Every read and write goes through ProtectedNetworkApi.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.R
import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.models.syncModels.JournalRecord
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.synchronization.dischargers.SyncStatusUpdater
import com.torvinix.data.service.uuids.ATTRIBUTES_SYNC_JOURNAL_RECORDS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ATTRIBUTES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_ATTRIBUTE_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_SYNC_OBJECT_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.RETURNED_OLD_VALUES_OBJECT_UUID
import com.torvinix.data.service.uuids.SYNC_RECORD_ENTITY_UUID
import com.torvinix.data.service.uuids.ATTRIBUTE_CHANGE_LOG_ENTITY_UUID
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.synchronization.SyncRecord

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

import javax.inject.Inject

import timber.log.Timber

class RollBackManager @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val mapperFactory: RecordMapperFactory,
    private val rollBackFactory: RecordRollBackFactory,
    private val syncStatusUpdater: SyncStatusUpdater,
    private val syncRecordMapper: SyncRecordMapper,
    private val resourceManager: ResourceManager
) {

    /**
     * Deferred so the server reads happen again on every subscription. With no matching syncs,
     * nothing is cancelled or updated, though the change-log search still runs and its results are
     * filtered away. doOnError only logs the error, which still reaches the subscriber.
     */
    fun rollback(syncId: String): Completable = Completable.defer {
        getRecordMap().flatMapCompletable { recordMap ->
            getAllIncompleteSyncs(syncId).flatMapCompletable { syncs ->
                val syncIds = syncs.map { it.id }

                setCanceledToNotCompletedRecords(syncIds, recordMap)
                    .andThen(
                        getAllCompletedAttributeRecords(syncIds)
                            .flatMapCompletable(::rollBackRecords)
                    )
                    .andThen(updateErrorStatuses(syncs))
            }
        }.doOnError { Timber.e(it) }
    }

    /**
     * An empty statusId skips the server call entirely. Otherwise a single device-status reference
     * attribute is written onto the sync object.
     */
    private fun setupStatus(syncId: String, statusId: String): Completable = Completable.defer {
        if (statusId.isEmpty()) Completable.complete()
        else api.putAttributes(
            syncId,
            listOf(
                AttributeInfo(
                    DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
                    "forvalidation",
                    8,
                    ModelRef(statusId, "forvalidation", emptyList()),
                    false
                )
            )
        )
    }

    /**
     * Syncs are handled through flatMapCompletable, so several may be in flight at once. Within
     * one sync, the message is always written before the status. A sync with no error text gets
     * the timeout string, while existing text is kept.
     */
    private fun updateErrorStatuses(syncs: List<SyncRecord>): Completable = Completable.defer {
        Flowable.fromIterable(syncs).flatMapCompletable { syncRecord ->
            val updateMessageCompletable = if (syncRecord.errorText.isNullOrEmpty()) {
                syncStatusUpdater.updateErrorMessage(
                    syncRecord.id,
                    resourceManager.getString(R.string.error_timeout_text)
                )
            } else Completable.complete()

            updateMessageCompletable.andThen(
                setupStatus(syncRecord.id, RETURNED_OLD_VALUES_OBJECT_UUID)
            )
        }
    }

    /**
     * Only journal records in Pending or Process become Canceled. Records in any other status are
     * left untouched. The first component of each entry is ignored, and the write targets the
     * record's own id.
     */
    private fun setCanceledToNotCompletedRecords(syncIds: List<String>, recordMap: RecordMap): Completable =
        Completable.defer {
            Flowable.fromIterable(syncIds).flatMapIterable { id -> recordMap.getSyncRecords(id) }
                .filter { (_, record) ->
                    record.status == AttributeSyncStatus.Pending
                            || record.status == AttributeSyncStatus.Process
                }
                .flatMapCompletable { (_, record) ->
                    updateRecordStatus(record.id, AttributeSyncStatus.Canceled)
                }
        }

    /**
     * Wraps status.id in a reference value. Unlike setupStatus, the final AttributeInfo flag here
     * is true.
     */
    private fun updateRecordStatus(id: String, status: AttributeSyncStatus): Completable {
        val refValue = ModelRef(status.id, "forvalidation", emptyList())
        val statusAttribute =
            AttributeInfo(
                ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID,
                "forvalidation",
                8,
                refValue,
                true
            )
        return api.putAttributes(id, listOf(statusAttribute))
    }

    /**
     * The Completables from the factory are merged, so rollbacks may overlap. The result completes
     * after all of them and fails if any one fails.
     */
    private fun rollBackRecords(records: List<JournalRecord>): Completable =
        Flowable.fromIterable(records).flatMapCompletable {
            rollBackFactory.invoke(it)
        }

    /**
     * Each object is converted by the mapper that mapperFactory picks for it. Only records whose
     * syncId is among the given sync ids are kept, so an empty list yields an empty result.
     */
    private fun getAllCompletedAttributeRecords(syncIds: List<String>): Single<List<JournalRecord>> =
        api.searchObjects(getAttributeHistoryFilter()).flattenAsFlowable { it.result }
            .map { it.objectInfo }
            .map { mapperFactory.invoke(it).toJournalRecord(it) }
            .filter { it.syncId in syncIds }
            .toList()

    /**
     * Pairs each collection item's id with its mapped journal record. RecordMap is built from the
     * whole list, which setCanceledToNotCompletedRecords later queries per sync id.
     */
    private fun getRecordMap(): Single<RecordMap> = api.getCollection(
        ATTRIBUTES_JOURNAL_OBJECT_UUID,
        ATTRIBUTES_SYNC_JOURNAL_RECORDS_ATTRIBUTE_UUID
    ).flattenAsFlowable { it.result }
        .map { CollectionItemId(it.id) to mapperFactory.invoke(it.objectInfo).toJournalRecord(it.objectInfo) }
        .toList()
        .map(::RecordMap)

    /**
     * Beyond the server-side filter, the client keeps only syncs in the discharge-to-server error
     * status and drops the sync named by syncId. That sync is therefore never rolled back or
     * re-statused here.
     */
    private fun getAllIncompleteSyncs(syncId: String): Single<List<SyncRecord>> =
        api.searchObjects(generateNotCompletedFilter())
            .flattenAsFlowable { result -> result.result }
            .map { syncRecordMapper.toRecord(it.objectInfo) }
            .filter { it.id != syncId && it.status.id == DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID }
            .toList()

    /**
     * An entity filter on sync records plus one condition on the device sync status attribute,
     * with a nested value condition on COMPLETED_FOR_SYNC_OBJECT_UUID.
     */
    private fun generateNotCompletedFilter(): ApiSearchFilter {
        val entityFilter = Filter(5, SYNC_RECORD_ENTITY_UUID)
        val statusNotCompleted =
            Condition(
                operator = 13,
                attribute = DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
                type = 1,
                conditions = listOf(
                    Condition(
                        operator = 1,
                        type = 15,
                        value = COMPLETED_FOR_SYNC_OBJECT_UUID
                    )
                )
            )
        return ApiSearchFilter(filters = listOf(entityFilter), conditions = listOf(statusNotCompleted))
    }

    /**
     * Searches the attribute change-log entity, restricted by statusCondition to records whose
     * sync status refers to the completed-for-attribute object.
     */
    private fun getAttributeHistoryFilter(): ApiSearchFilter {
        val entityFilter = Filter(5, ATTRIBUTE_CHANGE_LOG_ENTITY_UUID)

        val completedStatus =
            statusCondition(COMPLETED_FOR_ATTRIBUTE_OBJECT_UUID)

        return ApiSearchFilter(
            filters = listOf(entityFilter),
            conditions = listOf(completedStatus)
        )
    }

    /**
     * The outer condition targets the attribute sync status, and the nested condition compares it
     * against statusId.
     */
    private fun statusCondition(
        statusId: String
    ): Condition {
        return Condition(
            operator = 12,
            attribute = ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID,
            type = 1,
            conditions = listOf(
                Condition(
                    operator = 1,
                    type = 15,
                    value = statusId
                )
            )
        )
    }
}
