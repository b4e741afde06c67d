package com.torvinix.domain.repository

import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Saves the drawing stored at the temporary uri.
 */
interface SaveDrawRepository {
    /**
     * True when the user must pick which survey (IO or RO) the drawing belongs to.
     */
    fun needChooseSurvey(): Observable<Boolean>

    /**
     * [selectedType] is null when no choice was needed.
     */
    fun addDraw(comment: String, selectedType: SurveyChoice?): Completable
}
