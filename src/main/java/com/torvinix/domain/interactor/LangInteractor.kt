/*
 * Forwards the gateway's stream of user-chosen locales. The getter asks the gateway again on every
 * read instead of keeping one stream.
 */
package com.torvinix.domain.interactor

import com.torvinix.domain.repository.LangChangesGateway

import io.reactivex.Observable

import java.util.Locale

import javax.inject.Inject

class LangInteractor @Inject constructor(
    private val gateway: LangChangesGateway
) {

    /**
     * Each language the user selects; the gateway decides whether the latest one is replayed to a
     * new subscriber.
     */
    val userSelectingLanguageUpdates: Observable<Locale>
        get() = gateway.getUserSelectingLanguageUpdates()
}
