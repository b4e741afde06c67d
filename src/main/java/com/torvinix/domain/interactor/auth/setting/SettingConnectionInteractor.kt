/*
 * Backs the connection settings screen: it validates a typed server address, stores it, and
 * reports the current endpoint, the saved endpoints and whether a synchronization ever ran. Every
 * result is a SettingConnectionPartialState. Only validationUrl returns it directly; the others
 * wrap repository reads in an Observable that emits once or not at all.
 */
package com.torvinix.domain.interactor.auth.setting

import com.torvinix.domain.entity.auth.state.setting.SettingConnectionPartialState
import com.torvinix.domain.repository.auth.setting.SettingConnectionRepository
import com.torvinix.domain.system.validation.HttpChecker

import io.reactivex.Completable
import io.reactivex.Observable

import javax.inject.Inject

class SettingConnectionInteractor @Inject constructor(
    private val repository: SettingConnectionRepository,
    private val httpChecker: HttpChecker
) {

    /**
     * Synchronous check: an address OkHttp can parse as http or https is correct.
     */
    fun validationUrl(url: String): SettingConnectionPartialState {
        // Both results carry the url exactly as it was typed.
        val correct = httpChecker.check(url)
        return if (correct) SettingConnectionPartialState.CorrectUrl(url)
        else SettingConnectionPartialState.IncorrectUrl(url)
    }

    /**
     * The next screen is requested only after the address is stored.
     */
    fun putNewUrlToStorage(url: String): Observable<SettingConnectionPartialState> {
        // fromAction defers the save until subscription, and an exception thrown by the save ends
        // the stream as an error before the next-screen state.
        return Completable.fromAction { repository.saveNewEndpoint(url) }
            .andThen(Observable.just(SettingConnectionPartialState.NewUrlToSaveStorageAndNextScreen.partial()))
    }

    fun getDefaultEndpoint(): Observable<SettingConnectionPartialState> {
        return repository.currentEndpoint()
            .map { SettingConnectionPartialState.CurrentUseEndpoint(it).partial() }
            .toObservable()
    }

    fun getListAboveEndpoint(): Observable<SettingConnectionPartialState> {
        return repository.getAboveSavedEndpointList()
            .map { SettingConnectionPartialState.AllSavedEndpoint(it).partial() }
            .toObservable()
    }

    fun newSelectedEndpoint(url: String): Observable<SettingConnectionPartialState> {
        // Only echoes the choice; nothing is stored until putNewUrlToStorage is called.
        return Observable.just(SettingConnectionPartialState.NewSelectedEndpoint(url).partial())
    }

    /**
     * Emits StartAppAndNotEndpoint, with the cancel button hidden, only while no endpoint is
     * stored yet; otherwise emits nothing.
     */
    fun checkInitEndpoint(): Observable<SettingConnectionPartialState> {
        // With an empty stored endpoint and an earlier synchronization, this gives
        // StartAppAndNotEndpoint(visible = false, hasBeenSynchronized = true). A non-empty
        // endpoint skips the hasBeenSynchronized query entirely.
        return repository.currentEndpoint()
            .filter { it.isEmpty() }
            .flatMapSingleElement { repository.hasBeenSynchronized() }
            .map {
                SettingConnectionPartialState.StartAppAndNotEndpoint(
                    visible = false,
                    hasBeenSynchronized = it
                ).partial()
            }
            .toObservable()
    }

    fun hasBeenSynchronized(): Observable<SettingConnectionPartialState> {
        return repository.hasBeenSynchronized()
            .map { SettingConnectionPartialState.HasBeenSynchronized(it).partial() }
            .toObservable()
    }

    /**
     * Lets each mapped result be typed as SettingConnectionPartialState, so toObservable matches
     * the declared return type.
     */
    private fun SettingConnectionPartialState.partial(): SettingConnectionPartialState = this
}
