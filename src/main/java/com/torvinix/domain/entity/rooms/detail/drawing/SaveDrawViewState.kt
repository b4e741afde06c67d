/*
 * Immutable state for saving a drawing; every field has a default, so SaveDrawViewState() starts
 * empty, unsaved and uncancelled.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

import com.torvinix.domain.repository.SurveyChoice

data class SaveDrawViewState(
    val comment: String = "",
    val cancelled: Boolean = false,
    val drawSaved: Boolean = false,
    val needChooseSurvey: Boolean = false,
    val surveyChoice: SurveyChoice? = null
)
