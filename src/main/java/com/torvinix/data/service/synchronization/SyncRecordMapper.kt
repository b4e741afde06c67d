/*
 * toRecord takes values from the object's attribute map by attribute uuid. It reads each one
 * through two extensions that turn a missing or mistyped value into a default. The status
 * reference goes through Converters on its own path.
 */
package com.torvinix.data.service.synchronization

import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.service.uuids.DATE_TIME_OF_DISCHARGING_TO_SERVER_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_LOADING_ON_DEVICE_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_ID_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEVICE_SYNC_STATUS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ERROR_TEXT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.Converters
import com.torvinix.domain.entity.synchronization.SyncRecord
import com.torvinix.domain.entity.synchronization.SyncStatus

import javax.inject.Inject

import org.joda.time.DateTime

/**
 * Reads a sync record object of the devices journal: the tablet it belongs to, its status reference
 * and the times each status was reached. Absent strings become "", absent or unparsable dates null.
 */
class SyncRecordMapper @Inject constructor() {
    /**
     * A private Converters instance is used only for the JSON round trip of the status.
     */
    private val converters = Converters()

    fun toRecord(objectInfo: ObjectInfo): SyncRecord {
        // A uuid that is missing from the map gives a null AttributeInfo, which the extensions
        // below turn into their defaults.
        val attributes = objectInfo.attributes
        // The status is a reference; Gson gives it as a map, so it is normalized through JSON.
        val statusRef = attributes[DEVICE_SYNC_STATUS_ATTRIBUTE_UUID]?.value?.let {
            // The value is written as JSON and read back as a model ref; if the attribute or its
            // value is null, statusRef stays null.
            converters.modelRefFromString(converters.convertToJson(it))
        }
        // When statusRef is null the status has an empty id and name. errorText, unlike the other
        // strings, stays null when it is missing or not a String.
        return SyncRecord(
            id = objectInfo.id,
            tabletId = attributes[DEVICE_ID_ATTRIBUTE_UUID].stringValue(),
            tabletName = attributes[DEVICE_NAME_ATTRIBUTE_UUID].stringValue(),
            status = SyncStatus(statusRef?.id ?: "", statusRef?.name ?: ""),
            pendingDateTime = attributes[DATE_TIME_OF_PENDING_STATUS_ATTRIBUTE_UUID].dateTimeValue(),
            uploadingDateTime = attributes[DATE_TIME_OF_DISCHARGING_TO_SERVER_STATUS_ATTRIBUTE_UUID].dateTimeValue(),
            downloadingDateTime = attributes[DATE_TIME_OF_LOADING_ON_DEVICE_STATUS_ATTRIBUTE_UUID].dateTimeValue(),
            errorText = attributes[ERROR_TEXT_ATTRIBUTE_UUID]?.value as? String
        )
    }

    /**
     * A value of another type, such as a number, also gives "".
     */
    private fun AttributeInfo?.stringValue(): String = this?.value as? String ?: ""

    /**
     * A blank string such as "  " gives null without parsing, and text DateTime.parse cannot read
     * also gives null.
     */
    private fun AttributeInfo?.dateTimeValue(): DateTime? =
        (this?.value as? String)
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { DateTime.parse(it) }.getOrNull() }
}
