/*
 * Adds an object to the sync journal collection on the server, then writes that object's timestamp
 * into a sync date-time attribute. It returns the created object's id together with the collection
 * entry id.
 */
package com.torvinix.data.service.synchronization.dischargers

import com.torvinix.data.extension.withSideEffect
import com.torvinix.data.models.NewObject
import com.torvinix.data.models.searchModels.AttributeInfo
import com.torvinix.data.server.ProtectedNetworkApi
import com.torvinix.data.service.uuids.ATTRIBUTES_SYNC_JOURNAL_RECORDS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ATTRIBUTES_JOURNAL_OBJECT_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID
import io.reactivex.Single
import javax.inject.Inject

class JournalRecordCreator @Inject constructor(private val api: ProtectedNetworkApi) {

    fun createJournalRecord(objectInfo: NewObject): Single<RecordEntry> {
        return api.addToCollection(
            objectInfo,
            ATTRIBUTES_JOURNAL_OBJECT_UUID,
            ATTRIBUTES_SYNC_JOURNAL_RECORDS_ATTRIBUTE_UUID
        ).withSideEffect {
            // This call reads the object id and timeStamp from the addToCollection response, so it
            // runs only after the add succeeds. The attribute is named with PUT_NAME.
            api.putAttributes(
                it.objectInfo.id, listOf(
                    AttributeInfo(
                        DATE_TIME_ATTRIBUTE_SYNC_ATTRIBUTE_UUID,
                        PUT_NAME,
                        5,
                        it.objectInfo.timeStamp,
                        false
                    )
                )
            )
        }.map {
            // The id field comes from the object inside the response. The collectionId field comes
            // from the response's own id.
            RecordEntry(
                id = it.objectInfo.id,
                collectionId = it.id
            )
        }
    }
}
