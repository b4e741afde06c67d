/*
 * Contract for checking a proposed tablet name as an Rx Maybe, so callers react only when a reason
 * for refusal arrives.
 */
package com.torvinix.domain.interactor.registration

import com.torvinix.domain.entity.registration.TabletNameFail

import io.reactivex.Maybe

/**
 * Checks a name for a new tablet; emits the reason the name is rejected, or completes empty when
 * the name can be used.
 */
interface TabletNameChecker {
    fun checkName(name: String): Maybe<out TabletNameFail>
}
