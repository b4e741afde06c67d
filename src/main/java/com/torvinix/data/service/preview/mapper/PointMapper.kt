/*
 * Converts stored objects and their attribute rows into domain point models. It picks an RO or IO
 * path from the object's entity id. Each public method first builds its model synchronously, then
 * asks PointPerformedMapper whether that point's measurement is performed. It then copies the
 * Boolean answer into the model inside the returned Single. Rulers passed in are turned into Ruler
 * values and attached only to PointWithCoordinates. ResourceRepository supplies the not-set
 * fallback text and the unit names.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.extension.defaultIfEmpty
import com.torvinix.data.service.uuids.ALPHA_OBJECT_UUID
import com.torvinix.data.service.uuids.BETA_OBJECT_UUID
import com.torvinix.data.service.uuids.CODE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.data.service.uuids.HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.LABEL_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_VIEW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_POINT_ENTITY_UUID
import com.torvinix.data.service.uuids.SAMPLE_OBJECT_UUID
import com.torvinix.data.service.uuids.SWAB_OBJECT_UUID
import com.torvinix.data.service.uuids.TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_ANCHOR_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.X_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_ANCHOR_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Z_COORDINATE_ANCHOR_POINT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.stringValue
import com.torvinix.data.storage.database.entity.valueNumberFloat
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.Point
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.IoPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.RoPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.Ruler
import com.torvinix.domain.repository.ResourceRepository

import io.reactivex.Single

import javax.inject.Inject

/**
 * Holds no mutable state beyond its two injected collaborators, so every call builds fresh models.
 */
class PointMapper @Inject constructor(
    private val pointPerformedMapper: PointPerformedMapper,
    private val resourceRepository: ResourceRepository
) {
    /**
     * Преобразует ObjectWithAttributeInfo в PointWithCoordinates.
     * Одновременно проверяет, имеются ли показатели для вычисления точки (Point).
     */
    fun toPointWithCoordinates(
        obj: ObjectWithAttributeInfo,
        rulers: List<ObjectWithAttributeInfo>
    ): Single<PointWithCoordinates> {
        // Any entity id other than RO_POINT_ENTITY_UUID, including an unexpected one, falls
        // through to the IO branch.
        val pointWithCoordinates = obj.run {
            if (objectEntity.entityId == RO_POINT_ENTITY_UUID) {
                toPointWithCoordinatesRo(this, rulers)
            } else {
                toPointWithCoordinatesIo(this, rulers)
            }
        }
        // The point kind is read back from whether io was filled in, and only the IO builder below
        // passes an io value.
        return isPointMeasurePerformed(
            pointWithCoordinates.uuid,
            isPointIo = pointWithCoordinates.io != null
        ).map { pointCompleted ->
            pointWithCoordinates.copy(pointPerformed = pointCompleted)
        }
    }

    /**
     * Uses the same RO/IO dispatch as toPointWithCoordinates but yields the lighter Point with no
     * rulers. The Single emits one copy of it with isPointPerformed set.
     */
    fun toPoint(obj: ObjectWithAttributeInfo): Single<Point> {
        val point = obj.run {
            if (this.objectEntity.entityId == RO_POINT_ENTITY_UUID) {
                toPointRo(this)
            } else {
                toPointIo(this)
            }
        }

        // isIo is hard-coded by each builder, true for IO and false for RO, so it selects the
        // matching performed check.
        return isPointMeasurePerformed(
            point.id,
            point.isIo
        ).map { pointCompleted ->
            point.copy(isPointPerformed = pointCompleted)
        }
    }

    /**
     * Only chooses which PointPerformedMapper query to run. Whatever that Single emits or fails
     * with reaches the caller's map unchanged.
     */
    private fun isPointMeasurePerformed(pointId: String, isPointIo: Boolean): Single<Boolean> {
        return if (isPointIo) {
            pointPerformedMapper.isIoPointMeasurePerformed(pointId)
        } else {
            pointPerformedMapper.isRoPointMeasurePerformed(pointId)
        }
    }

    private fun toPointWithCoordinatesRo(
        obj: ObjectWithAttributeInfo,
        rulers: List<ObjectWithAttributeInfo>
    ): PointWithCoordinates {
        // X and Y pass through valueNumberFloat and are truncated toward zero, so 12.9 becomes 12.
        // Z and height stay null when the attribute or its number is absent.
        return PointWithCoordinates(
            uuid = obj.objectEntity.id,
            xCoordinate = obj.attrById(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat().toInt(),
            yCoordinate = obj.attrById(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat().toInt(),
            zCoordinate = obj.attrById(Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID)?.valueNumber?.toInt(),
            height = obj.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)?.valueNumber?.toInt(),
            ro = roPoint(obj),
            createdOnDevice = obj.objectEntity.created,
            rulers = rulers.map(::toRuler)
        )
    }

    /**
     * Both the uuid and the name read the same measure-type attribute. defaultIfEmpty supplies
     * their fallback when that attribute or its reference is missing.
     */
    private fun roPoint(obj: ObjectWithAttributeInfo): RoPoint {
        val measureInPlan = MeasureType(
            uuid = obj.attrById(TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID)?.referencedObjectId.defaultIfEmpty(),
            name = obj.attrById(TYPE_OF_MEASURE_IN_PLAN_ATTRIBUTE_UUID)?.valueModelRef?.name.defaultIfEmpty()
        ).apply {
            // The figure is derived from the uuid just set, so it can only be assigned after
            // construction, here inside apply.
            figure = roFigure(this)
        }
        // An empty measure name is shown as the repository's not-set text, while measureInPlan
        // itself keeps the empty name.
        return RoPoint(
            code = obj.attrById(CODE_OF_POINT_ATTRIBUTE_UUID).stringValue(),
            measureInPlan = measureInPlan,
            measureName = if (measureInPlan.name.isEmpty()) resourceRepository.getNotSet()
            else measureInPlan.name
        )
    }

    /**
     * Any uuid not listed, including the defaultIfEmpty fallback, gets SPHERE, the same figure as
     * GAMMA_OBJECT_UUID.
     */
    private fun roFigure(measureType: MeasureType): MeasureType.Figure {
        return when (measureType.uuid) {
            ALPHA_OBJECT_UUID -> MeasureType.Figure.TETRAHEDRON
            BETA_OBJECT_UUID -> MeasureType.Figure.OCTAHEDRON
            GAMMA_OBJECT_UUID -> MeasureType.Figure.SPHERE
            SWAB_OBJECT_UUID -> MeasureType.Figure.CROSS
            SAMPLE_OBJECT_UUID -> MeasureType.Figure.STAR
            else -> MeasureType.Figure.SPHERE
        }
    }

    /**
     * Matches the RO builder field for field, except it fills io instead of ro.
     */
    private fun toPointWithCoordinatesIo(
        obj: ObjectWithAttributeInfo,
        rulers: List<ObjectWithAttributeInfo>
    ): PointWithCoordinates {
        return PointWithCoordinates(
            uuid = obj.objectEntity.id,
            xCoordinate = obj.attrById(X_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat().toInt(),
            yCoordinate = obj.attrById(Y_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat().toInt(),
            zCoordinate = obj.attrById(Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID)?.valueNumber?.toInt(),
            height = obj.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID)?.valueNumber?.toInt(),
            io = ioPoint(obj),
            createdOnDevice = obj.objectEntity.created,
            rulers = rulers.map(::toRuler)
        )
    }

    /**
     * Unlike the RO path, the code here is the object's own name rather than the code attribute.
     * An empty type name is again replaced by the not-set text.
     */
    private fun ioPoint(obj: ObjectWithAttributeInfo): IoPoint {
        val type = PointType(
            uuid = obj.attrById(POINT_VIEW_ATTRIBUTE_UUID)?.referencedObjectId.defaultIfEmpty(),
            name = obj.attrById(POINT_VIEW_ATTRIBUTE_UUID)?.valueModelRef?.name.defaultIfEmpty()
        )
        return IoPoint(
            type = type,
            code = obj.objectEntity.name,
            typeName = if (type.name.isEmpty()) resourceRepository.getNotSet()
            else type.name
        )
    }

    /**
     * The display name drops the last '-' and everything after it, so "A1-3" gives "A1". A name
     * with no '-' is kept whole, and imageName always keeps the full name.
     */
    private fun toPointIo(obj: ObjectWithAttributeInfo) = Point(
        id = obj.objectEntity.id,
        imageName = obj.objectEntity.name,
        name = obj.objectEntity.name.substringBeforeLast('-'),
        height = obj.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID).valueNumberFloat(),
        z = obj.attrById(Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat(),
        created = obj.objectEntity.created,
        isIo = true
    )

    /**
     * The display name comes from the code attribute, while imageName is still the object's name,
     * so the two can differ.
     */
    private fun toPointRo(obj: ObjectWithAttributeInfo) = Point(
        id = obj.objectEntity.id,
        imageName = obj.objectEntity.name,
        name = obj.attrById(CODE_OF_POINT_ATTRIBUTE_UUID).stringValue(),
        height = obj.attrById(HEIGHT_FROM_FLOOR_ATTRIBUTE_UUID).valueNumberFloat(),
        z = obj.attrById(Z_COORDINATE_OF_POINT_ATTRIBUTE_UUID).valueNumberFloat(),
        created = obj.objectEntity.created,
        isIo = false
    )

    /**
     * Reads the three anchor coordinates and the label attribute from one ruler object. The
     * coordinates are truncated to Int, so 40.7 gives 40.
     */
    private fun toRuler(
        obj: ObjectWithAttributeInfo
    ): Ruler {
        val xAnchor = obj.attrById(X_COORDINATE_ANCHOR_POINT_ATTRIBUTE_UUID)
        val yAnchor = obj.attrById(Y_COORDINATE_ANCHOR_POINT_ATTRIBUTE_UUID)
        val zAnchor = obj.attrById(Z_COORDINATE_ANCHOR_POINT_ATTRIBUTE_UUID)
        val value = obj.attrById(LABEL_ATTRIBUTE_UUID)

        // The centimeter and meter names are fetched from the repository again for every ruler in
        // the list.
        return Ruler(
            x = xAnchor.valueNumberFloat().toInt(),
            y = yAnchor.valueNumberFloat().toInt(),
            z = zAnchor.valueNumberFloat().toInt(),
            label = value.stringValue(),
            centimetersName = resourceRepository.getCentimetersName(),
            metersName = resourceRepository.getMetersName()
        )
    }
}
