/*
 * Finds synchronization records that appear abandoned. The given record's modification date serves
 * as the current server time. A search returns the sync records that carry the nested status
 * condition, and the code keeps those modified more than 60 seconds earlier. It then excludes the
 * given record and records already in one of five listed final states, and maps the rest to
 * SyncRecord.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.CANCELLED_BY_TIMEOUT_OBJECT_UUID
import com.torvinix.data.service.uuids.COMPLETED_FOR_SYNC_OBJECT_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.LOADING_ON_DEVICE_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.ROLL_BACK_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.RETURNED_OLD_VALUES_OBJECT_UUID
import com.torvinix.data.service.uuids.SYNC_RECORD_ENTITY_UUID
import com.torvinix.domain.entity.synchronization.SyncRecord

import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

class TimeoutSyncsFinder @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val syncRecordMapper: SyncRecordMapper
) {

    /**
     * Builds a search over sync record objects with a nested condition on the device sync status
     * attribute that refers to the completed status.
     */
    private fun generateNotCompletedFilter(): ApiSearchFilter {
        val entityFilter = Filter(5, SYNC_RECORD_ENTITY_UUID)

        val notCompletedStatusCondition = Condition(
            attribute = DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
            operator = 13,
            conditions = listOf(
                Condition(
                    value = COMPLETED_FOR_SYNC_OBJECT_UUID,
                    operator = 1,
                    type = 15
                )
            ),
            type = 1

        )

        return ApiSearchFilter(
            filters = listOf(entityFilter),
            conditions = listOf(notCompletedStatusCondition)
        )
    }

    fun findTimeoutSyncs(syncRecordId: String): Single<List<SyncRecord>> {
        // The caller's own record supplies the reference time, so ages are measured against a
        // server-side timestamp rather than the device clock. Records lacking a device sync status
        // are dropped. Because isBefore is strict, a record modified 70 seconds before that time
        // is kept, while one modified exactly 60 seconds before is not. An unparsable date makes
        // DateTime.parse throw, which fails the Single.
        return api.getObject(syncRecordId)
            .map { it.modificationDate }
            .flatMap { serverTime ->
                api.searchObjects(generateNotCompletedFilter())
                    .flattenAsFlowable { it.result }
                    .filter { it.objectInfo.attributes[DEVICE_SYNC_STATUS_ATTRIBUTE_UUID] != null }
                    // a record times out when it was last modified more than 60 seconds before the server time
                    .filter { DateTime.parse(it.objectInfo.modificationDate).plusSeconds(60).isBefore(DateTime.parse(serverTime)) }
                    .map { syncRecordMapper.toRecord(it.objectInfo) }
                    .filter { it.id != syncRecordId }
                    .filter { !setOf(
                            DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID,
                            LOADING_ON_DEVICE_ERROR_OBJECT_UUID,
                            RETURNED_OLD_VALUES_OBJECT_UUID,
                            CANCELLED_BY_TIMEOUT_OBJECT_UUID,
                            ROLL_BACK_ERROR_OBJECT_UUID
                        ).contains(it.status.id) }
                    .toList()
            }
    }

}
