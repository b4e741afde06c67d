/*
 * Marks stale synchronization records as failed by timeout. handleTimeouts asks TimeoutSyncsFinder
 * for records that stopped progressing, then handles each one. Pending records only get a
 * cancelled-by-timeout status. Records in any other state also have their tablet's last sync
 * result set to unsuccessful and receive a timeout error message.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.R
import com.torvinix.data.service.synchronization.dischargers.SyncStatusUpdater
import com.torvinix.data.service.uuids.CANCELLED_BY_TIMEOUT_OBJECT_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_OBJECT_UUID
import com.torvinix.data.service.uuids.LOADING_ON_DEVICE_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.LOADING_ON_DEVICE_OBJECT_UUID
import com.torvinix.data.service.uuids.PENDING_OBJECT_UUID
import com.torvinix.data.service.uuids.ROLL_BACK_ERROR_OBJECT_UUID
import com.torvinix.data.service.uuids.ROLL_BACK_STATUS_OBJECT_UUID
import com.torvinix.data.service.uuids.UNSUCCESSFUL_OBJECT_UUID
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.synchronization.SyncRecord

import io.reactivex.Completable

import javax.inject.Inject

class TimeoutHandler @Inject constructor(
    private val timeoutSyncsFinder: TimeoutSyncsFinder,
    private val statusUpdater: SyncStatusUpdater,
    private val resourceManager: ResourceManager,
    private val tabletObjectSyncStatusUpdater: TabletObjectSyncStatusUpdater
) {

    fun handleTimeouts(syncRecordId: String): Completable {
        return Completable.defer {
            // flatMapCompletable runs all record updates concurrently and fails the whole
            // Completable on the first error, leaving the remaining records in whatever state they
            // reached.
            timeoutSyncsFinder.findTimeoutSyncs(syncRecordId)
                .flattenAsFlowable { it }
                .flatMapCompletable { handleTimeoutRecord(it) }
        }
    }

    private fun handleTimeoutRecord(it: SyncRecord): Completable {
        return if (it.status.id == PENDING_OBJECT_UUID) {
            statusUpdater.updateSyncStatusOnTimeout(it.id, timeOutStatus(it.status.id))
        } else {
            (tabletObjectSyncStatusUpdater.updateLastSyncStatus(it.tabletId, UNSUCCESSFUL_OBJECT_UUID)
                .andThen(statusUpdater.updateSyncStatusOnTimeout(it.id, timeOutStatus(it.status.id)))
                    .andThen(statusUpdater.updateErrorMessage(it.id, resourceManager.getString(R.string.error_timeout_text))))
        }
    }

    /**
     * Maps an in-progress status to its timeout counterpart. For example, a record loading on
     * device becomes a loading-on-device error.
     */
    private fun timeOutStatus(statusId: String): String {
        return when(statusId) {
            LOADING_ON_DEVICE_OBJECT_UUID -> LOADING_ON_DEVICE_ERROR_OBJECT_UUID
            DISCHARGING_TO_SERVER_OBJECT_UUID -> DISCHARGING_TO_SERVER_ERROR_OBJECT_UUID
            PENDING_OBJECT_UUID -> CANCELLED_BY_TIMEOUT_OBJECT_UUID
            ROLL_BACK_STATUS_OBJECT_UUID -> ROLL_BACK_ERROR_OBJECT_UUID
            else -> ""
        }
    }

}
