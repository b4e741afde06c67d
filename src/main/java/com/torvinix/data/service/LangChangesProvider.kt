/*
 * Exposes the language relay as a read-only stream that replays the latest Locale to each new
 * subscriber.
 */
package com.torvinix.data.service

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.domain.repository.LangChangesGateway

import io.reactivex.Observable

import java.util.Locale

class LangChangesProvider(private val langObservable: BehaviorRelay<Locale>) : LangChangesGateway {

    override fun getUserSelectingLanguageUpdates(): Observable<Locale> = langObservable.hide()
}
