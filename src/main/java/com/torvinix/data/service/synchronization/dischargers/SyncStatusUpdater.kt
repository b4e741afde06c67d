/*
 * Writes the sync state of a server-side sync object through ProtectedNetworkApi.putAttributes,
 * one attribute per request. Each public method wraps its request in Completable.defer, so nothing
 * is sent until subscription and each resubscription sends the request again. updateSyncStatus
 * writes the status attribute and then calls updateTime, which reads the object back and copies
 * its modificationDate into the time attribute that matches the new status.
 * updateSyncStatusOnTimeout writes the same status attribute but skips the time step, and the
 * other two methods set the sync-allowed reference and the error text.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.COMPLETED_FOR_SYNC_OBJECT_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_COMPLETED_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_DISCHARGING_TO_SERVER_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_LOADING_ON_DEVICE_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DISCHARGING_TO_SERVER_OBJECT_UUID
import com.torvinix.data.service.uuids.ERROR_TEXT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.LOADING_ON_DEVICE_OBJECT_UUID
import com.torvinix.data.service.uuids.NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.service.uuids.SYNC_ALLOWED_ATTRIBUTE_UUID

import io.reactivex.Completable

import javax.inject.Inject

class SyncStatusUpdater @Inject constructor(
    private var api: ProtectedNetworkApi
) {
    /**
     * Maps a status object id to the attribute that records when that status was reached; any
     * other id gives an empty string, which updateTime treats as having no time attribute to
     * write.
     */
    private fun syncTimeAttributeIDFromSyncStatusId(syncStatusId: String): String {
        return when (syncStatusId) {
            LOADING_ON_DEVICE_OBJECT_UUID -> DATE_TIME_OF_LOADING_ON_DEVICE_STATUS_ATTRIBUTE_UUID
            COMPLETED_FOR_SYNC_OBJECT_UUID -> DATE_TIME_OF_COMPLETED_STATUS_ATTRIBUTE_UUID
            DISCHARGING_TO_SERVER_OBJECT_UUID -> DATE_TIME_OF_DISCHARGING_TO_SERVER_STATUS_ATTRIBUTE_UUID
            else -> ""
        }
    }

    fun updateSyncStatus(syncId: String, syncStatusId: String): Completable {
        // The time step runs only after the status write completes; if that write fails, andThen
        // never subscribes to updateTime and no time is recorded.
        return Completable.defer {
            api.putAttributes(
                syncId,
                listOf(
                    AttributeInfo(
                        DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
                        "forvalidation",
                        8,
                        ModelRef(syncStatusId, "forvalidation", emptyList()),
                        false
                    )
                )
            ).andThen(
                updateTime(syncId, syncTimeAttributeIDFromSyncStatusId(syncStatusId))
            )
        }
    }

    /**
     * Always sets the sync-allowed attribute to the same fixed reference object, whatever its
     * current value is.
     */
    fun updateRequireAdmin(syncId: String): Completable {
        return Completable.defer {
            api.putAttributes(
                syncId,
                listOf(
                    AttributeInfo(
                        SYNC_ALLOWED_ATTRIBUTE_UUID,
                        "forvalidation",
                        8,
                        ModelRef(NOT_KIRO_AND_RAD_SITUATION_OBJECT_UUID, "forvalidation", listOf()),
                        false
                    )
                )
            )
        }
    }

    /**
     * message goes into the attribute unchanged, including null; no check is made here.
     */
    fun updateErrorMessage(syncId: String, message: String?): Completable {
        return Completable.defer {
            api.putAttributes(
                syncId,
                listOf(
                    AttributeInfo(
                        ERROR_TEXT_ATTRIBUTE_UUID,
                        "forvalidation",
                        6,
                        message,
                        false
                    )
                )
            )
        }
    }

    /**
     * Same status write as updateSyncStatus, but without the follow-up updateTime call, so no
     * status time attribute is touched.
     */
    fun updateSyncStatusOnTimeout(syncId: String, syncStatusId: String): Completable {
        return Completable.defer {
            api.putAttributes(
                syncId,
                listOf(
                    AttributeInfo(
                        DEVICE_SYNC_STATUS_ATTRIBUTE_UUID,
                        "forvalidation",
                        8,
                        ModelRef(syncStatusId, "forvalidation", listOf()),
                        false
                    )
                )
            )
        }
    }

    private fun updateTime(syncId: String, attrId: String): Completable{
        return Completable.defer {
            // Fetches the object after the status write and uses its modificationDate as the
            // value, so the stored time comes from the object returned by the api rather than from
            // the device clock.
            api.getObject(syncId)
                .map { objectInfo -> objectInfo.modificationDate }
                .flatMapCompletable { dateTime ->
                    if(attrId.isEmpty()) {
                        // With an empty attrId the object is still fetched but nothing is written;
                        // for example, a status id other than the three mapped ones completes
                        // here.
                        Completable.complete()
                    } else {
                        api.putAttributes(
                            syncId,
                            listOf(
                                AttributeInfo(
                                    attrId,
                                    "forvalidation",
                                    5,
                                    dateTime,
                                    false
                                )
                            )
                        )
                    }
                }
        }
    }
}
