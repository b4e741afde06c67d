/*
 * Defines a closed set of five partial updates for editing an IO point: two parameterless markers,
 * and data-carrying changes for IO data, the point itself, and a card with its attribute map and
 * pattern.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation

sealed class EditIoPointPartialViewState {
    /**
     * Returns the same instance typed as the sealed base, so any subtype can be passed where the
     * base type is expected without a cast.
     */
    fun partial(): EditIoPointPartialViewState {
        return this
    }

    object PointSaved : EditIoPointPartialViewState()
    /**
     * Typed Any, so consumers must check the runtime type before use.
     */
    data class IoDataChanged(val data: Any) : EditIoPointPartialViewState()
    data class PointChanged(val point: PointIoCreation) : EditIoPointPartialViewState()
    data class CardChanged(
        val card: CardShort,
        val attributeMap: Map<String, BuilderValue>,
        val pattern: PatternEntity
    ) : EditIoPointPartialViewState()

    object IssueResultFormatForPoint : EditIoPointPartialViewState()
}
