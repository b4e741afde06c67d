/*
 * Holds the selected GlobalFilterType. setType stores it synchronously, getType and getAllTypes
 * read it as Singles, and filterIssues tests an issue type id against it.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import io.reactivex.Single

/**
 * The global survey type filter (IO and RO, IO, RO, PREO) chosen by the user.
 */
interface SurveyTypeFilterProvider {
    fun getAllTypes(): Single<List<GlobalFilterType>>

    fun setType(globalFilterType: GlobalFilterType)

    /**
     * Synchronous, unlike getType.
     */
    fun hasROType(): Boolean

    fun getType(): Single<GlobalFilterType>

    /**
     * True when [entityId] is one of the issue types of the current filter.
     */
    fun filterIssues(entityId: String): Single<Boolean>
}
