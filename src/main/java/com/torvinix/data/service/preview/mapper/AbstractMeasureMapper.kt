/*
 * Contract for mappers of one point-measure subtype T: read T from a stored object with its
 * attributes, and turn T back into the attribute rows and object row used to save it.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

abstract class AbstractMeasureMapper<T : PointMeasure> {

    abstract fun toMeasure(objectInfo: ObjectWithAttributeInfo): T

    abstract fun toAttributesForSave(measure: T): List<AttributeInfoEntity>

    abstract fun toObjectEntity(measure: T): ObjectEntity
}
