/*
 * Streams each Locale the user picks, so listeners can react to a language change.
 */
package com.torvinix.domain.repository

import io.reactivex.Observable
import java.util.Locale

/**
 * Locales the user switches to.
 */
interface LangChangesGateway {
    fun getUserSelectingLanguageUpdates(): Observable<Locale>
}
