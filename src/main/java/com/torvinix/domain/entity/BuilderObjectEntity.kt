/*
 * Pairs a pattern with attribute values keyed by string, plus a synchronized flag.
 */
package com.torvinix.domain.entity

import com.torvinix.domain.entity.common.BuilderValue

data class BuilderObjectEntity(
        val id: String,
        val patternEntity: PatternEntity,
        val attributes: Map<String, BuilderValue>,
        val synchronized: Boolean
)
