/*
 * Maps a stored object and its attributes to the room domain models: one building, one room-list
 * row and one room detail view. Each mapper reads fields by attribute id with `attrById`, which
 * may return null. Reference attributes give either the linked model's name or the referenced
 * object id. Text falls back to the object's own name in the list mappers, and other missing
 * values become empty strings. Issue counts are passed in by the caller for list rows but computed
 * from the given issues for the detail view.
 */
package com.torvinix.data.service.room

import com.torvinix.data.service.uuids.BUILDING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.BUILDING_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MARK_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_CATEGORY_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NAME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_NUMBER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_PERIMETER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SQUARE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_WALLS_SQUARE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ZONING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.VOLUME_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.database.entity.valueNumberString
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.Room
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.IssueWithRefs
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.tasks.list.GlobalFilterType

object RoomConverter {

    /**
     * Returns an empty string rather than null when the building attribute is absent or has no
     * referenced id.
     */
    fun getBuildingId(obj: ObjectWithAttributeInfo): String {
        return obj.attrById(BUILDING_ATTRIBUTE_UUID)?.referencedObjectId.orEmpty()
    }

    fun buildingFromObject(obj: ObjectWithAttributeInfo): Building {
        return Building(
            uuid = obj.objectEntity.id,
            // falls back to the object name when the attribute is missing
            name = obj.attrById(BUILDING_NAME_ATTRIBUTE_UUID)?.valueString
                ?: obj.objectEntity.name,
        )
    }

    /**
     * `completed` and `total` are copied unchanged into the row. The mark attribute is read twice:
     * its model-ref name becomes `markName` and its referenced id becomes `markId`.
     */
    fun roomInfoFromObject(obj: ObjectWithAttributeInfo, completed: Int, total: Int, taskId: String?): RoomListElement {
        return RoomListElement(
                uuid = obj.objectEntity.id,
                // falls back to the object name when the attribute is missing
                name = obj.attrById(ROOM_NAME_ATTRIBUTE_UUID)?.valueString
                    ?: obj.objectEntity.name,
                number = obj.attrById(ROOM_NUMBER_ATTRIBUTE_UUID).stringValue(),
                markName = obj.attrById(MARK_ATTRIBUTE_UUID)?.valueModelRef?.name.orEmpty(),
                category = obj.attrById(ROOM_CATEGORY_ATTRIBUTE_UUID)?.valueModelRef?.name.orEmpty(),
                issuesTotal = total,
                issuesCompleted = completed,
                markId = obj.attrById(MARK_ATTRIBUTE_UUID)?.referencedObjectId.orEmpty(), // or empty
                taskId = taskId,
                building = obj.attrById(BUILDING_ATTRIBUTE_UUID)?.valueModelRef?.let {
                    // A nested building is built only when the building attribute has a model ref;
                    // otherwise `building` is null.
                    RoomListElement.Building(
                            id = it.id,
                            name = it.name,
                    )
                }
            )
    }

    fun roomFromObject(obj: ObjectWithAttributeInfo,
                       pointsNumber: Int,
                       issues: List<IssueWithRefs>,
                       globalFilterType: GlobalFilterType): Room {
        val workCount = issues.size
        // Completion and confirmation are checked against this room's id, so one issue can count
        // differently for each room it covers.
        val completedWorkCount = issues.filter{ it.completedForRoom(obj.objectEntity.id) }.size
        val notApprovedIssues = issues.filter{ it.notConfirmedForRoom(obj.objectEntity.id) }.size
        // The empty check avoids division by zero. Integer division truncates, so 2 of 3 done
        // gives 200 / 3 = 66.
        val passedPercent = if (issues.isEmpty()) 0 else (completedWorkCount * 100) / (workCount)
        // Unlike the list row, `name` has no fallback to the object name and comes only from the
        // room-name attribute.
        return Room(
            name = obj.attrById(ROOM_NAME_ATTRIBUTE_UUID).stringValue(),
            category = obj.attrById(ROOM_CATEGORY_ATTRIBUTE_UUID)?.valueModelRef?.name.orEmpty(), // or empty
            number = obj.attrById(ROOM_NUMBER_ATTRIBUTE_UUID).stringValue(),
            buildingName = obj.attrById(BUILDING_ATTRIBUTE_UUID)?.valueModelRef?.name.orEmpty(), // or empty
            square = obj.attrById(ROOM_SQUARE_ATTRIBUTE_UUID).valueNumberString(),
            markName = obj.attrById(MARK_ATTRIBUTE_UUID)?.valueModelRef?.name.orEmpty(), // or empty
            volume = obj.attrById(VOLUME_ATTRIBUTE_UUID).valueNumberString(),
            perimeter = obj.attrById(ROOM_PERIMETER_ATTRIBUTE_UUID).valueNumberString(),
            zoning = obj.attrById(ROOM_ZONING_ATTRIBUTE_UUID)?.valueModelRef?.name.orEmpty(), // or empty
            wallsSquare = obj.attrById(ROOM_WALLS_SQUARE_ATTRIBUTE_UUID).valueNumberString(),
            pointsNumber = pointsNumber,
            issuesNumber = workCount,
            completedIssuesNumber = completedWorkCount,
            notApprovedIssuesNumber = notApprovedIssues,
            completedPercent = passedPercent,
            filterType = globalFilterType
        )
    }
}
