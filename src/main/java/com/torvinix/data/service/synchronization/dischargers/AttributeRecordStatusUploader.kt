/*
 * Writes updates onto journal records that the record creator stored in the shared attribute
 * record map. One method sets the sync status attribute, and the other sets the new value
 * attribute. Both look up the record id by object id and attribute id inside Completable.defer.
 * The lookup therefore runs at subscription time and sees entries put into the map after the
 * Completable was built. If there is no record or no id, an error is logged and the Completable
 * completes without calling the api, so a missing entry never fails the caller's chain.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.models.syncModels.AttributeRecordMap
import com.torvinix.data.models.syncModels.AttributeSyncStatus
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.synchronization.mappers.ValueToRecordValueConverter
import com.torvinix.data.service.uuids.ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID

import io.reactivex.Completable

import javax.inject.Inject

import timber.log.Timber

class AttributeRecordStatusUploader @Inject constructor(
    private val api: ProtectedNetworkApi,
    private val attributeRecordMap: AttributeRecordMap,
    private val valueToRecordValueConverter: ValueToRecordValueConverter,
) {

    /**
     * attributeId is nullable here and goes to the map lookup unchanged.
     */
    fun updateAttributeRecordSyncStatus(
        objectId: String,
        attributeId: String?,
        status: AttributeSyncStatus,
    ): Completable {
        return Completable.defer {
            // The status is sent as a ModelRef wrapping status.id, inside a one-element attribute
            // list put onto the found record id.
            attributeRecordMap
                .getRecordByObjectIdAndAttributeId(objectId, attributeId)
                ?.id
                ?.let { id ->
                    api.putAttributes(
                        id,
                        listOf(
                            AttributeInfo(
                                ATTRIBUTE_SYNC_STATUS_ATTRIBUTE_UUID,
                                "forvalidation",
                                8,
                                ModelRef(
                                    status.id,
                                    "forvalidation",
                                    emptyList()
                                ),
                                false
                            )
                        )
                    )
                }
                ?: run {
                    Timber.e("Something wrong in attribute record map")
                    Completable.complete()
                }
        }
    }

    /**
     * The raw value is converted by valueToRecordValueConverter.format according to type before
     * being sent, so type must describe newValue.
     */
    fun updateNewValue(
        objectId: String,
        attributeId: String,
        type: Int,
        newValue: Any?,
    ): Completable {
        return Completable.defer {
            // This logs at error level on every subscription, before the lookup and whether or not
            // a record is found.
            Timber.e("update new value $newValue")
            attributeRecordMap
                .getRecordByObjectIdAndAttributeId(objectId, attributeId)
                ?.id
                ?.let { id ->
                    api.putAttributes(
                        id,
                        listOf(
                            AttributeInfo(
                                NEW_ATTRIBUTE_VALUE_ATTRIBUTE_UUID,
                                "forvalidation",
                                6,
                                valueToRecordValueConverter.format(
                                    type,
                                    newValue
                                ),
                                false
                            )
                        )
                    )
                }
                ?: run {
                    Timber.e("Something wrong in attribute record map")
                    Completable.complete()
                }
        }
    }
}
