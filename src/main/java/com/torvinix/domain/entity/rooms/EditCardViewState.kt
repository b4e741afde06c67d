/*
 * Card editing state that keeps the original builder object apart from a map of edited attributes,
 * with flags for edit mode and saved changes.
 */
package com.torvinix.domain.entity.rooms

import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.common.BuilderValue

data class EditCardViewState(
    val editMode: Boolean = false,
    val resultOwnerId: String,
    val date: String = "",
    val builderObject: BuilderObjectEntity,
    val changedAttributes: Map<String, BuilderValue> = emptyMap(),
    val cardShort: CardShort,
    val changesSaved: Boolean = false,
    val pointId: String = "",
) {
    /**
     * Needs edit mode, a non-empty edit map and a map that differs from the original; identical
     * maps give false.
     */
    val needToSave: Boolean
        get() = builderObject.attributes != changedAttributes &&
            changedAttributes != emptyMap<String, BuilderValue>() && editMode
    /**
     * Save payload whose builder object has its attributes replaced wholesale by
     * changedAttributes.
     */
    val cardData: CardData
        get() = CardData(date, builderObject.copy(attributes = changedAttributes), cardShort, resultOwnerId)
}
