/*
 * Picks the journal record mapper for a journal object by reading the object's created-on-device
 * attribute.
 */
package com.torvinix.data.service.synchronization.mappers

import com.torvinix.data.models.searchModels.ObjectInfo
import com.torvinix.data.service.synchronization.RecordMapperFactory
import com.torvinix.data.service.uuids.IS_OBJECT_CREATED_ON_DEVICE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID
import com.torvinix.data.storage.database.Converters
import javax.inject.Inject

class RecordMapperFactoryImpl @Inject constructor(
    private val attributeMapper: AttributeChangingJournalRecordMapper,
    private val objectMapper: ObjectCreatingJournalRecordMapper,
): RecordMapperFactory {

    val converters = Converters()

    override operator fun invoke(recordObject: ObjectInfo): JournalRecordMapper<*> {

        // The raw value is serialised to JSON and parsed back to get a ModelRef id. A missing
        // attribute or a failed parse gives null.
        val isObjectCreatedOnDevice = recordObject.attributes[IS_OBJECT_CREATED_ON_DEVICE_ATTRIBUTE_UUID]?.value?.let {
            converters.modelRefFromString(
                converters.convertToJson(it)
            )?.id
        }

        // Only the YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID id picks the object-creating mapper.
        // Null or any other id goes to the attribute-changing mapper.
        return when (isObjectCreatedOnDevice) {
            YES_KIRO_AND_RAD_SITUATION_OBJECT_UUID -> objectMapper
            else -> attributeMapper
        }
    }
}
