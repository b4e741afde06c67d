/*
 * Converts a stored model with its attributes into a domain PatternEntity, copying id, name, level
 * and icon and turning each attribute into an AttributeEntityPattern keyed by its entityId.
 * Constraints come from a map the caller supplies. An attribute is marked autofilled when its
 * entityId is one of four UUID constants.
 */
package com.torvinix.data.storage.database.implementation

import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ROOM_SURVEY_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.PatternEntityMapper
import com.torvinix.data.storage.database.relations.ModelWithAttribute
import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.ShortObjectEntity

import javax.inject.Inject

class PatternEntityMapperImpl @Inject constructor() : PatternEntityMapper {

    override fun toDomainEntity(
        pattern: ModelWithAttribute,
        constraints: Map<String, List<ShortObjectEntity>>
    ): PatternEntity  =
        PatternEntity(
            id = pattern.model.id,
            name = pattern.model.name,
            level = pattern.model.level,
            icon = pattern.model.icon,
            attributeMap = pattern.attributes.map {
                // Keyed by entityId, so when two attributes share one, the later in the list wins;
                // an attribute with no entry in constraints gets null constraints.
                it.entityId to AttributeEntityPattern(
                    id = it.entityId,
                    type = it.type,
                    name = it.name,
                    constraints = constraints[it.entityId],
                    autofilled = autofilledAttributes.contains(it.entityId)
                )
            }.toMap()
        )

    private val autofilledAttributes = listOf(
        ROOM_ATTRIBUTE_UUID,
        ROOM_SURVEY_ATTRIBUTE_UUID,
        EXECUTOR_ATTRIBUTE_UUID,
        DATE_TIME_ATTRIBUTE_UUID,
    )
}
