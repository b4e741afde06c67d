/*
 * Sealed pair of singletons separating general card rejection from survey-type mismatch.
 */
package com.torvinix.domain.entity.rooms.detail

sealed class NotCorrectCardType {
    object GenerallyIncorrect: NotCorrectCardType()
    object NotCorrectForSurveyType: NotCorrectCardType()
}
