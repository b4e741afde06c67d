/*
 * Implements the tablet name check by handing every call to the uniqueness checker. Its result,
 * including an empty completion, is exactly that checker's result.
 */
package com.torvinix.domain.interactor.registration

import com.torvinix.domain.entity.registration.TabletNameFail

import io.reactivex.Maybe

import javax.inject.Inject

class TabletNameCheckerImpl @Inject constructor(
    private val uniqNameChecker: TabletUniqNameChecker
) : TabletNameChecker {

    /**
     * The uniqueness on the server is the only rule a tablet name has to meet.
     */
    override fun checkName(name: String): Maybe<out TabletNameFail> = uniqNameChecker.checkName(name)
}
