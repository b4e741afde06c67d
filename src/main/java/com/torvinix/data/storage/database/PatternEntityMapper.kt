/*
 * Declares how a stored ModelWithAttribute and its constraint lookup, keyed by String, combine
 * into a domain PatternEntity.
 */
package com.torvinix.data.storage.database

import com.torvinix.data.storage.database.relations.ModelWithAttribute
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.ShortObjectEntity

interface PatternEntityMapper {
    fun toDomainEntity(pattern: ModelWithAttribute, constraints: Map<String, List<ShortObjectEntity>>): PatternEntity
}
