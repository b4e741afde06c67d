/*
 * Two setters switch the point display mode; getShowAllPoints reads the mode synchronously, while
 * the observable streams it.
 */
package com.torvinix.domain.repository.points

import io.reactivex.Observable

/**
 * The user's choice between showing all points and only the issue points.
 */
interface ShowPointsSettingsConfiguration {
    fun showAllPoints()

    fun showOnlyIssuePoints()

    /**
     * Emits the current choice (true = all points) on subscription and on each change.
     */
    fun getConfigurationObservable(): Observable<Boolean>

    fun getShowAllPoints(): Boolean
}
