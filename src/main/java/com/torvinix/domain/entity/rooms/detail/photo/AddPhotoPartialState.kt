/*
 * Sealed set of single-change events for the add-photo flow; each case carries at most one value.
 */
package com.torvinix.domain.entity.rooms.detail.photo

import com.torvinix.domain.repository.SurveyChoice

sealed class AddPhotoPartialState {
	/**
	 * Returns this same instance typed as the base class, so PhotoSaved.partial() is an
	 * AddPhotoPartialState.
	 */
	fun partial(): AddPhotoPartialState {
		return this
	}

	object PhotoSaved : AddPhotoPartialState()
	data class CommentChanged(val comment: String): AddPhotoPartialState()
	data class SurveyChoiceChanged(val choice: SurveyChoice): AddPhotoPartialState()
	object Cancelled: AddPhotoPartialState()
	object NeedChooseSurvey: AddPhotoPartialState()
}
