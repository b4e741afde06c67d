/*
 * Routes each point measure to the mapper for its kind, so callers can load and save any
 * PointMeasure through one object. Loading picks the mapper from the stored object's entity id,
 * while saving picks it from the measure's subtype. The swab, in-point and sampling mappers do the
 * actual conversion in both directions.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLING_ENTITY_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

import javax.inject.Inject

class CommonMeasureMapper @Inject constructor(
    private val swabMapper: SwabMapper,
    private val samplingMapper: SamplingMapper,
    private val measureInPointMapper: MeasureInPointMapper
) : AbstractMeasureMapper<PointMeasure>() {

    /**
     * Only the three known entity ids are accepted; an object of any other entity makes this throw
     * UnsupportedOperationException instead of returning a measure.
     */
    override fun toMeasure(objectInfo: ObjectWithAttributeInfo): PointMeasure {
        return when (objectInfo.objectEntity.entityId) {
            POINT_SWAB_ENTITY_UUID -> swabMapper.toMeasure(objectInfo)
            POINT_MEASURE_ENTITY_UUID -> measureInPointMapper.toMeasure(objectInfo)
            POINT_SAMPLING_ENTITY_UUID -> samplingMapper.toMeasure(objectInfo)
            else -> throw UnsupportedOperationException(" Unsupported type: ${objectInfo.objectEntity.entityId}")
        }
    }

    /**
     * PointMeasure is sealed, so this when needs no else branch, and a new subtype will not
     * compile until it is added here and in toObjectEntity; EmptyMeasure contributes no
     * attributes.
     */
    override fun toAttributesForSave(measure: PointMeasure): List<AttributeInfoEntity> {
        return when (measure) {
            is PointMeasure.SwabMeasure -> swabMapper.toAttributesForSave(measure)
            is PointMeasure.MeasureInPoint -> measureInPointMapper.toAttributesForSave(measure)
            is PointMeasure.SamplingMeasure -> samplingMapper.toAttributesForSave(measure)
            is PointMeasure.EmptyMeasure -> emptyList()
        }
    }

    override fun toObjectEntity(measure: PointMeasure): ObjectEntity {
        return when (measure) {
            is PointMeasure.SwabMeasure -> swabMapper.toObjectEntity(measure)
            is PointMeasure.MeasureInPoint -> measureInPointMapper.toObjectEntity(measure)
            is PointMeasure.SamplingMeasure -> samplingMapper.toObjectEntity(measure)
            is PointMeasure.EmptyMeasure -> ObjectEntity("")
        }
    }
}
