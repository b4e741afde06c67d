/*
 * Immutable view state for the point card screen; every field has a default, so a blank instance
 * can be built and changed through copy.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue

data class PointCardViewState(
    val selectedCard: CardShort? = null,
    val cardPattern: PatternEntity? = null,
    val cards: List<CardShort> = emptyList(),
    val withoutConcreteCard: Boolean = false,
    val lastCard: BuilderObjectEntity? = null,
    val patternChanged: Boolean = false,
    val lastCardDate: String = "",
    val showEditCardDialog: Boolean = false,
    val attributeMap: Map<String, BuilderValue> = emptyMap()
) {
    /**
     * Recomputed on each read: it needs at least one non-empty attribute and every attribute
     * valid, so an empty map yields false.
     */
    val canSave: Boolean
        get() = attributeMap.values.any { !it.isEmpty } && attributeMap.values.all { it.isValid }
}
