/*
 * Converts between stored point objects with their attribute rows and the EditablePoint domain
 * model, in both directions. Reading looks up each field by attribute id and falls back to "not
 * chosen" types or empty values. toEditablePoint adds whether the point's measure was performed,
 * using an asynchronous lookup in PointPerformedMapper. Writing builds new attribute rows flagged
 * as updated, and device-created points get extra rows plus a generated comment using the current
 * user's name from the app preferences.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.COMMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.CODE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ELEMENT_OIAE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.database.entity.textValue
import com.torvinix.data.storage.database.entity.valueNumberFloat
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType
import com.torvinix.domain.repository.ResourceRepository

import io.reactivex.Single

import javax.inject.Inject

import org.joda.time.DateTime

class EditablePointMapper @Inject constructor(
    private val resourceManager: ResourceManager,
    private val resourceRepository: ResourceRepository,
    private val prefs: AppPrefsProvider,
    private val pointPerformedMapper: PointPerformedMapper
) {

    /**
     * Builds the point synchronously from the loaded attributes only; isIo and the performed flag
     * keep EditablePoint's defaults here, and toEditablePoint overwrites them.
     */
    fun toPoint(obj: ObjectWithAttributeInfo): EditablePoint {
        // A missing attribute, or one without a model reference, yields NoPointType with id "0"
        // and the localized not-chosen label.
        val pointType: PointType = obj.attrById(POINT_TYPE_ATTRIBUTE_UUID)?.valueModelRef
            ?.let {
                PointType.PointTypeValue(it.id, it.name)
            } ?: PointType.NoPointType("0", resourceManager.getString(R.string.typeNotChosenForPoint))
        // A missing measure type becomes MeasureType.empty with the repository's not-chosen label,
        // which is exactly the value toAttributesForSave rejects for device-created points.
        val measureType = obj.attrById(TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID)?.valueModelRef
            ?.let {
                MeasureType(it.id, it.name)
            } ?: MeasureType.empty(resourceRepository.getTypeNotChosen())
        // Numeric attributes are truncated by toInt below, so a stored height of 152.7 becomes
        // 152.
        val height = obj.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID).valueNumberFloat()
        val xPoint = obj.attrById(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat()
        val yPoint = obj.attrById(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat()
        val zPoint = obj.attrById(Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat()
        val commentary = obj.attrById(COMMENT_ATTRIBUTE_UUID).textValue()
        val createdOnDevice = obj.objectEntity.created

        // With no linked element reference, the element id is an empty string rather than null.
        val linkedElementId = obj.attrById(ELEMENT_OIAE_ATTRIBUTE_UUID)?.referencedObjectId ?: ""
        val linkedElementCode = obj.attrById(CODE_OF_POINT_ATTRIBUTE_UUID).stringValue()
        return EditablePoint(
            id = obj.objectEntity.id,
            name = obj.objectEntity.name,
            type = pointType,
            height = height.toInt(),
            x = xPoint.toInt(),
            y = yPoint.toInt(),
            z = zPoint.toInt(),
            measureTypeInPlan = measureType,
            comment = commentary,
            createdOnDevice = createdOnDevice,
            elementId = linkedElementId,
            code = linkedElementCode
        )
    }

    /**
     * RO points are those whose entity id is RO_POINT_ENTITY_UUID, and every other entity is
     * marked isIo. The point is built only when the performed-check Single succeeds, so an error
     * from that check propagates instead of a point.
     */
    fun toEditablePoint(obj: ObjectWithAttributeInfo): Single<EditablePoint> {
        val isRo = obj.objectEntity.entityId == RO_POINT_ENTITY_UUID
        return isPointMeasurePerformed(obj.objectEntity.id, isRo)
            .map {
                toPoint(obj).copy(
                    isIo = !isRo,
                    isPointPerformed = it
                )
            }
    }

    private fun isPointMeasurePerformed(pointId: String, isRo: Boolean): Single<Boolean> {
        return if (isRo) pointPerformedMapper.isRoPointMeasurePerformed(pointId)
        else pointPerformedMapper.isIoPointMeasurePerformed(pointId)
    }

    /**
     * The height and point type rows are always emitted. The measure type, x, y and comment rows
     * are added only for points created on the device, so for any other point just those two rows
     * are returned.
     */
    fun toAttributesForSave(point: EditablePoint): List<AttributeInfoEntity> {
        val objectId = point.id
        val object3dPositionEntityType =
            AttributeInfoEntity(
                attributeId = POINT_TYPE_ATTRIBUTE_UUID,
                objectId = objectId,
                "",
                type = 8,
                updated = true
            )
        // Only a chosen PointTypeValue is stored as a model reference; NoPointType sets the value
        // to null.
        when (val type = point.type) {
            is PointType.PointTypeValue -> {
                object3dPositionEntityType.setValue(ModelRef(type.uuid, type.name, emptyList()))
            }
            else -> object3dPositionEntityType.setValue(null)
        }
        // A null height is written as a null value rather than skipped.
        val height = numberAttribute(point.id, HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)
            .setValue(point.height?.toDouble())
        val attributes = mutableListOf(height, object3dPositionEntityType)
        if (point.createdOnDevice) {
            // The measure type is compared by equality with a freshly built empty MeasureType. A
            // device-created point still carrying the not-chosen type therefore fails here with
            // IllegalArgumentException, and no rows are returned.
            require(point.measureTypeInPlan != MeasureType.empty(resourceRepository.getTypeNotChosen())) { "Measure type should not be empty!" }
            val object3dMeasureTypeEntity =
                AttributeInfoEntity(
                    attributeId = TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID,
                    objectId = objectId,
                    "",
                    type = 8,
                    updated = true
                ).setValue(
                    ModelRef(
                        point.measureTypeInPlan.uuid,
                        point.measureTypeInPlan.name,
                        emptyList()
                    )
                )

            val x = numberAttribute(point.id, X_COORDINATE_OF_POINT_ATTRIBUTE_UUID)
                .setValue(point.x.toDouble())
            val y = numberAttribute(point.id, Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID)
                .setValue(point.y.toDouble())
            val commentary = AttributeInfoEntity(
                attributeId = COMMENT_ATTRIBUTE_UUID,
                objectId = point.id,
                "",
                type = 6,
                updated = true
            )
            // A blank or whitespace-only comment is replaced by the defaultCommentary text. That
            // text is filled with the current time formatted as dd.MM.yyyy HH:mm and the current
            // user's full name.
            if (point.comment.isNotBlank())
                commentary.setValue(point.comment)
            else {
                val commentaryString = resourceManager.getString(
                    R.string.defaultCommentary,
                    DateTime.now().toString("dd.MM.yyyy HH:mm"), prefs.currentUser.fullName
                )
                commentary.setValue(commentaryString)
            }
            attributes.addAll(
                listOf(
                    object3dMeasureTypeEntity,
                    x,
                    y,
                    commentary
                )
            )
        }
        return attributes
    }

    /**
     * Creates an updated attribute row with type code 1 for one object, with no value yet; callers
     * set the number on it.
     */
    private fun numberAttribute(id: String, attrId: String): AttributeInfoEntity {
        return AttributeInfoEntity(
            attributeId = attrId,
            objectId = id,
            "",
            type = 1,
            updated = true
        )
    }

    /**
     * Wraps any object as a chosen point type from its id and name, the same shape toPoint builds
     * from a point-type model reference.
     */
    fun toPointType(objectInfo: ObjectEntity): PointType {
        return PointType.PointTypeValue(objectInfo.id, objectInfo.name)
    }
}
