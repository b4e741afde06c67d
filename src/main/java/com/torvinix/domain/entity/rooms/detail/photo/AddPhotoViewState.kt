/*
 * Immutable view state whose defaults give an empty comment, all flags false, no survey choice and
 * a maxLength of 1024.
 */
package com.torvinix.domain.entity.rooms.detail.photo

import com.torvinix.domain.repository.SurveyChoice

data class AddPhotoViewState(
	val comment: String = "",
	val cancelled: Boolean = false,
	val photoSaved: Boolean = false,
	val maxLength: Int = 1024,
	val needChooseSurvey: Boolean = false,
	val surveyChoice: SurveyChoice? = null
)
