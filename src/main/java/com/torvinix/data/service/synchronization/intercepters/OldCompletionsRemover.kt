/*
 * Trims a search result list so that old completions are dropped. For each of three completion
 * entity types, only the latest completion per room and task pair is kept. All other objects pass
 * through unchanged. removeOldCompletionsFromSearch gathers IO, PREO and RO completions through
 * getCompletions, then appends the other objects, and sets the total from the new list size. Each
 * type has its own attribute that identifies the task in its grouping key.
 */
package com.torvinix.data.service.synchronization.intercepters

import com.torvinix.data.models.searchModels.SearchObjectResult
import com.torvinix.data.models.searchModels.SearchObjectResultList
import com.torvinix.data.service.uuids.EXECUTION_IO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_PREO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.EXECUTION_RO_ISSUE_ENTITY_UUID
import com.torvinix.data.service.uuids.IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.PREO_TASK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.DatabaseObjectMapper

import javax.inject.Inject

import org.joda.time.DateTime

class OldCompletionsRemover @Inject constructor(
    private val mapper: DatabaseObjectMapper
) {

    companion object {
        /**
         * getOtherObjects excludes these ids, so objects of these types reach the result only
         * through their own helper. An id added here without a helper would vanish from the
         * output.
         */
        val entityIdList: List<String> = listOf(
            EXECUTION_PREO_ISSUE_ENTITY_UUID,
            EXECUTION_RO_ISSUE_ENTITY_UUID,
            EXECUTION_IO_ISSUE_ENTITY_UUID
        )
    }

    private fun getRoCompletions(objects: SearchObjectResultList): List<SearchObjectResult> =
        getCompletions(objects, EXECUTION_RO_ISSUE_ENTITY_UUID, RO_ISSUE_OF_ROOM_ATTRIBUTE_UUID)

    private fun getPreoCompletions(objects: SearchObjectResultList): List<SearchObjectResult> =
        getCompletions(objects, EXECUTION_PREO_ISSUE_ENTITY_UUID, PREO_TASK_ATTRIBUTE_UUID)

    private fun getIoCompletions(objects: SearchObjectResultList): List<SearchObjectResult> =
        getCompletions(objects, EXECUTION_IO_ISSUE_ENTITY_UUID, IO_ISSUE_OF_ROOM_ATTRIBUTE_UUID)

    // Keeps only the most recently modified completion for each room/task pair
    private fun getCompletions(
        objects: SearchObjectResultList,
        completionsEntityId: String,
        taskEntityId: String
    ) = objects
        .result
        .filter { it.objectInfo.entity.id == completionsEntityId }
        .groupBy {
            // The search result is mapped to a local object only to read its room and task
            // references for the grouping key.
            val localObject = mapper.toObjectWithAttributes(it.objectInfo, null)
            val room = localObject.attrById(ROOM_ATTRIBUTE_UUID)?.referencedObjectId
            val task = localObject.attrById(taskEntityId)?.referencedObjectId
            // A missing attribute gives null in the key, so completions that lack a room and share
            // a task form one group. Only one of them survives.
            Pair(room, task)
        }.mapNotNull { (_, completions) ->
            completions.maxByOrNull { DateTime.parse(it.objectInfo.modificationDate) }
        }

    /**
     * Objects not in entityIdList are returned in their original order.
     */
    private fun getOtherObjects(objects: SearchObjectResultList): List<SearchObjectResult> = objects
        .result
        .filter { !entityIdList.contains(it.objectInfo.entity.id) }

    fun removeOldCompletionsFromSearch(objects: SearchObjectResultList): SearchObjectResultList {
        // The result order is fixed as IO completions, then PREO, then RO, then all other objects,
        // rather than the search order.
        val result = arrayListOf<SearchObjectResult>().apply {
            addAll(getIoCompletions(objects))
            addAll(getPreoCompletions(objects))
            addAll(getRoCompletions(objects))
            addAll(getOtherObjects(objects))
        }

        // Example: 10 results where three RO completions share one room and task give a total of
        // 8, not the search's original total.
        return SearchObjectResultList(
            result = result,
            total = result.size
        )
    }
}
