/*
 * Translates point creation models into generic objects with typed attributes, and reads such
 * objects back into PointIoCreation. The two setAttributes methods write onto the caller's
 * ObjectWithAttributeInfo in place and return that same instance. Private extensions each write
 * one attribute and skip values that are absent. The injected RoomInfo supplies the room reference
 * stamped on points, and the prefs provider supplies the current user's name for default comments.
 * toPoint reads the same attribute uuids that setAttributesPointIo writes, including the type
 * stored under POINT_VIEW_ATTRIBUTE_UUID.
 */
package com.torvinix.data.service.preview.creation

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ELEMENT_OIAE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_VIEW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.valueNumberFloat
import com.torvinix.data.storage.database.entity.textValue
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointRoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import org.joda.time.DateTime
import javax.inject.Inject

class PointCreationMapper @Inject constructor(
    private val resourceManager: ResourceManager,
    @RoomInfoQualifier private val room: RoomInfo,
    private val prefs: AppPrefsProvider
) {

    fun setAttributesPointRo(
        point: PointRoCreation,
        obj: ObjectWithAttributeInfo
    ): ObjectWithAttributeInfo {
        // Room, comment and coordinates are always written; point type, measure type and height
        // are written only when their values are present.
        obj.setRoom()
        obj.setRoPointType(point)
        obj.setMeasureType(point)
        obj.setHeight(point.height)
        obj.setComment(point.comment)
        obj.setCoordinates(point.x.toInt(), point.y.toInt())
        return obj
    }

    fun setAttributesPointIo(
        point: PointIoCreation,
        obj: ObjectWithAttributeInfo
    ): ObjectWithAttributeInfo {
        // Height is written for every IO point. Room, view type, comment and coordinates are
        // written only for points created on the device, so for other points those attributes are
        // left as the object already holds them.
        obj.setHeight(point.height)
        if (point.createdOnDevice) {
            obj.setRoom()
            obj.setIoPointType(point)
            obj.setComment(point.comment)
            obj.setCoordinates(point.x, point.y)
        }
        return obj
    }

    // Attribute value types: 1 - number, 6 - string, 8 - model reference
    private fun ObjectWithAttributeInfo.setRoom() {
        // Every point is tied to the single room injected into this mapper, with an empty list as
        // the reference's third value.
        setAttribute(
            ROOM_ATTRIBUTE_UUID,
            8,
            ModelRef(room.uuid, room.name, emptyList())
        )
    }

    private fun ObjectWithAttributeInfo.setHeight(height: Int?) {
        // A null height writes nothing rather than clearing the attribute; a height of 150 is
        // stored as 150.0.
        height?.let { setAttribute(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID, 1, it.toDouble()) }
    }

    private fun ObjectWithAttributeInfo.setComment(comment: String) {
        // A blank comment, including one of only spaces, is replaced by the defaultCommentary
        // text. That text is filled with the current time as dd.MM.yyyy HH:mm and the current
        // user's full name, in that order, so a comment attribute is always written.
        if (comment.isNotBlank()) {
            setAttribute(COMMENT_ATTRIBUTE_UUID, 6, comment)
        }
        else
        {
                setAttribute(
                    COMMENT_ATTRIBUTE_UUID,
                    6,
                    resourceManager.getString(
                        R.string.defaultCommentary,
                        DateTime.now().toString("dd.MM.yyyy HH:mm"),
                        prefs.getCurrentUser().fullName
                    )
                )
        }
    }

    private fun ObjectWithAttributeInfo.setCoordinates(x: Int, y: Int) {
        // Coordinates are stored as number attributes, so the ints become doubles; toPoint reads
        // them back and turns them into ints again.
        setAttribute(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID, 1, x.toDouble())
        setAttribute(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID, 1, y.toDouble())
    }

    private fun ObjectWithAttributeInfo.setIoPointType(point: PointIoCreation) {
        val id = point.pointType?.uuid
        val name = point.pointType?.name ?: ""
        // A type with a null or blank uuid writes nothing, and a missing name becomes an empty
        // string. IO points store their type under the view attribute, while RO points use
        // POINT_TYPE_ATTRIBUTE_UUID.
        if (!id.isNullOrBlank())
            setAttribute(
                POINT_VIEW_ATTRIBUTE_UUID,
                8,
                ModelRef(id, name, emptyList())
            )
    }

    private fun ObjectWithAttributeInfo.setRoPointType(point: PointRoCreation) {
        val id = point.pointType?.uuid
        val name = point.pointType?.name ?: ""
        if (!id.isNullOrBlank())
            setAttribute(
                POINT_TYPE_ATTRIBUTE_UUID,
                8,
                ModelRef(id, name, emptyList())
            )
    }

    private fun ObjectWithAttributeInfo.setMeasureType(point: PointRoCreation) {
        val id = point.measureTypePlan?.uuid
        val name = point.measureTypePlan?.name ?: ""
        // Here only null or empty ids are skipped, so, unlike the two point-type setters, an id
        // made only of spaces is still written.
        if (!id.isNullOrEmpty())
            setAttribute(
                TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID,
                8,
                ModelRef(id, name, emptyList())
            )
    }

    /**
     * Reads back the IO fields. x and y become ints through valueNumberFloat, while a missing
     * height or view type stays null. A missing element reference becomes an empty string, and the
     * creation date comes from the object entity. The fourth constructor argument is always 0.
     */
    fun toPoint(obj: ObjectWithAttributeInfo): PointIoCreation {
        val id = obj.objectEntity.id
        val x = obj.attrById(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat().toInt()
        val y = obj.attrById(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat().toInt()
        val height = obj.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)?.valueNumber?.toInt()
        val comment = obj.attrById(COMMENT_ATTRIBUTE_UUID).textValue()
        val type = obj.attrById(POINT_VIEW_ATTRIBUTE_UUID)?.valueModelRef?.toPointType()
        val date = obj.objectEntity.created
        val element = obj.attrById(ELEMENT_OIAE_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
        return PointIoCreation(
            id,
            x,
            y,
            0,
            height,
            comment,
            type,
            date,
            element
        )
    }


    /**
     * Keeps only the reference's id and name.
     */
    private fun ModelRef.toPointType(): PointType {
        return PointType(id, name)
    }
}
