package com.torvinix.domain.repository

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Saves the photo taken into the temporary uri as a room photo.
 */
interface AddPhotoRepository {
    /**
     * True when the user must pick which survey (IO or RO) the photo belongs to.
     */
    fun needChooseSurvey(): Observable<Boolean>

    /**
     * [selectedType] is null when no choice was needed.
     */
    fun addPhoto(comment: String, selectedType: SurveyChoice?): Completable
}
