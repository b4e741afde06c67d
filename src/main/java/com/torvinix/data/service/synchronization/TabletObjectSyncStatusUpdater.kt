/*
 * Writes synchronization results onto the server object that represents a tablet. Each update
 * first finds the tablet object through a search on its system identifier, then sets one attribute
 * on it with putAttributes: either the last sync result status or the last sync time copied from a
 * sync record. The overloads without a tablet id use the injected SysId, so the device updates its
 * own object. All work is wrapped in Completable.defer, so nothing runs until subscription.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.apiRequestModels.ApiSearchFilter
import com.torvinix.data.models.apiRequestModels.Condition
import com.torvinix.data.models.apiRequestModels.Filter
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.DATE_TIME_OF_DISCHARGING_TO_SERVER_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_LOADING_ON_DEVICE_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.LAST_SYNC_RESULT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.LAST_SYNC_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.toothpick.qualifier.SysId

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

class TabletObjectSyncStatusUpdater @Inject constructor(
    private val api: ProtectedNetworkApi,
    @SysId private val sysId: String
) {

    fun updateLastSyncStatus(statusId: String): Completable {
        // Deferring builds the chain anew for each subscriber, so resubscribing repeats both the
        // lookup and the write.
        return Completable.defer {
            updateLastSyncStatus(sysId, statusId)
        }
    }

    /**
     * This is public so callers can update another tablet's object, as TimeoutHandler does with a
     * record's tablet id.
     */
    fun updateLastSyncStatus(tabletId: String, statusId: String): Completable {
        return Completable.defer {
            findTabletObjectId(tabletId)
                .flatMapCompletable { objectId ->
                    // an empty status id clears the attribute
                    val info = AttributeInfo(
                        LAST_SYNC_RESULT_ATTRIBUTE_UUID,
                        "forvalidation",
                        8,
                        if (statusId.isEmpty()) null else ModelRef(statusId, "forvalidation", emptyList()),
                        false
                    )
                    api.putAttributes(objectId, listOf(info))
                }
        }
    }

    /**
     * Searches objects of the tablet entity whose system identifier attribute matches tabletId,
     * and returns the id of the single match.
     */
    private fun findTabletObjectId(tabletId: String): Single<String> {
        val filter = Filter(5, TABLET_ENTITY_UUID)
        val tabletIdCondition = Condition(
            attribute = SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID,
            operator = 1,
            type = 1,
            value = tabletId
        )
        val request = ApiSearchFilter(
            filters = listOf(filter),
            conditions = listOf(tabletIdCondition)
        )

        // singleOrError fails with NoSuchElementException when no tablet matches and with
        // IllegalArgumentException when several do, and in either case no attribute is written.
        return api.searchObjects(request)
            .flattenAsFlowable { it.result }
            .singleOrError()
            .map { it.objectInfo.id }
    }

    fun updateTime(syncId: String): Completable {
        return Completable.defer {
            updateTime(sysId, syncId)
        }
    }

    /**
     * Copies a date from the sync record identified by syncId onto the tablet's last sync time
     * attribute.
     */
    private fun updateTime(tabletId: String, syncId: String): Completable {
        return Completable.defer {
            findTabletObjectId(tabletId)
                .flatMapCompletable { tabletObjectId ->
                    api.getObject(syncId)
                        .flatMapCompletable { objectInfo ->
                            var date = objectInfo.attributes[DATE_TIME_OF_DISCHARGING_TO_SERVER_STATUS_ATTRIBUTE_UUID]?.value
                            // The discharging date is preferred, and the loading date is used only
                            // when the record has no discharging value.
                            if (date == null) {
                                date = objectInfo.attributes[DATE_TIME_OF_LOADING_ON_DEVICE_STATUS_ATTRIBUTE_UUID]?.value
                            }

                            // When neither date is present, the tablet object is left unchanged
                            // and the Completable still completes.
                            if (date != null) {
                                return@flatMapCompletable api.putAttributes(
                                    tabletObjectId,
                                    listOf(
                                        AttributeInfo(
                                            LAST_SYNC_TIME_ATTRIBUTE_UUID,
                                            "forvalidation",
                                            5,
                                            date,
                                            false
                                        )
                                    )
                                )
                            } else {
                                return@flatMapCompletable Completable.complete()
                            }
                        }
                }
        }
    }

}
