/*
 * Tracks the initial and edited IO point plus card edits, and derives from them whether the save
 * button is active.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation

data class EditIoPointFlowViewState(
    val showIoTab: Boolean = false,
    val initialPoint: PointIoCreation? = null,
    val pointToSave: PointIoCreation? = null,
    val card: CardShort? = null,
    val attributeMap: Map<String, BuilderValue> = emptyMap(),
    val pattern: PatternEntity? = null
) {

    /**
     * Null against non-null counts as changed.
     */
    val needSavePoint: Boolean
        get() = initialPoint != pointToSave

    /**
     * An empty map gives false, as any finds nothing.
     */
    val needSaveCard: Boolean
        get() = attributeMap.any { !it.value.isEmpty } &&
                attributeMap.values.all { it.isValid }

    /**
     * Reads as pointCanSave, or else an unchanged point with a card worth saving.
     */
    fun saveButtonActive(emptyName: String) = pointCanSave(emptyName) || !needSavePoint && needSaveCard

    /**
     * A set height on a point not createdOnDevice also allows saving.
     */
    private fun pointCanSave(emptyName: String) = needSavePoint &&
            (pointToSave?.canSave(emptyName) == true ||
                    pointToSave?.height != null && !pointToSave.createdOnDevice)

}
