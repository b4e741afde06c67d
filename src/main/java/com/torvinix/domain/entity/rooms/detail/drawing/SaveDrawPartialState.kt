/*
 * Sealed set of outcomes while saving a drawing: saved, cancelled, comment or survey choice
 * changed, or a survey still needing a choice.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

import com.torvinix.domain.repository.SurveyChoice

sealed class SaveDrawPartialState {
    /**
     * Returns this typed as the sealed base class.
     */
    fun partial() = this

    object DrawSaved : SaveDrawPartialState()
    data class CommentChanged(val comment: String) : SaveDrawPartialState()
    object Cancelled: SaveDrawPartialState()
    data class SurveyChoiceChanged(val choice: SurveyChoice): SaveDrawPartialState()
    object NeedChooseSurvey: SaveDrawPartialState()
}
