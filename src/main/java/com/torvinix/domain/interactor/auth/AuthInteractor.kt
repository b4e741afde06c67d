/*
 * Turns server sign-in, the admin role check, the synchronization prompt and tablet registration
 * into streams of AuthPartialState. Each such stream is wrapped by withLoading, so it starts with
 * Loaded(true), ends with Loaded(false) and turns a failure into Error. Sign-in attempts are
 * pushed to OperationRelay, using texts from ResourceRepository.
 */
package com.torvinix.domain.interactor.auth

import com.torvinix.domain.entity.auth.state.AuthPartialState
import com.torvinix.domain.event.SyncEventClick
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.auth.AuthRepository
import com.torvinix.domain.system.logging.LoginResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay

import io.reactivex.Observable

import javax.inject.Inject

/**
 * Server sign-in of an administrator before a protected screen (synchronization, connection
 * settings, journal, data clearing) and the start of a synchronization.
 */
class AuthInteractor @Inject constructor(
    private val repository: AuthRepository,
    private val resourceRepository: ResourceRepository,
    private val operationRelay: OperationRelay
) {

    /**
     * Synchronous: reads the endpoint from the repository at call time, with no loading states.
     */
    fun getServerEndPoint(): AuthPartialState =
        AuthPartialState.ServerEndPoint(repository.getServerEndPoint())

    /**
     * Signing in is possible once both fields are filled.
     */
    fun validationAuthField(login: String, password: String): Observable<AuthPartialState> =
        Observable.just(
            AuthPartialState.ValidationFieldAuth(
                login.isNotBlank() && password.isNotBlank(),
                login,
                password
            ).partial()
        )

    /**
     * Signs in on the server and checks the administrator role; every attempt is logged. The
     * synchronization screen then asks to confirm the synchronization (with the last sync facts
     * and the server date for the license check), the other screens are opened at once.
     */
    fun signIn(login: String, password: String, screen: EndpointAuthProtectedScreen): Observable<AuthPartialState> =
        repository.signIn(login, password)
            .andThen(repository.isAdminRole())
            .doOnComplete { logSignIn(login) }
            .doOnError { logSignInError(login, password, it) }
            .andThen(openScreen(login, password, screen))
            .withLoading()

    /**
     * CANCEL drops the synchronization; PERFORM loads the entity models and starts it on a
     * registered tablet, or asks to register the tablet first.
     */
    fun goSync(click: SyncEventClick): Observable<AuthPartialState> = when (click) {
        // Emits SyncCancel at once, with no repository call and no loading states.
        SyncEventClick.CANCEL -> Observable.just(AuthPartialState.SyncCancel.partial())
        // Entities are saved before the tablet name is read. An empty name result becomes
        // TabletNotRegistered, and any failure, including one from the save, becomes Error through
        // withLoading.
        SyncEventClick.PERFORM -> repository.saveEntities()
            .andThen(
                repository.getTabletServerName()
                    .map { AuthPartialState.SyncPendingStarted(it).partial() }
                    .toObservable()
                    .defaultIfEmpty(AuthPartialState.TabletNotRegistered)
            )
            .withLoading()
    }

    /**
     * Registers the tablet under [name] and starts the synchronization with the name the server
     * gave.
     */
    fun registerTablet(name: String): Observable<AuthPartialState> =
        repository.registerTablet(name)
            .map { AuthPartialState.SyncPendingStarted(it).partial() }
            .toObservable()
            .withLoading()

    /**
     * Emits CancelScreen at once, with no repository call and no loading states.
     */
    fun cancel(): Observable<AuthPartialState> = Observable.just(AuthPartialState.CancelScreen.partial())

    /**
     * The stream is built when signIn is called, but it is subscribed only after sign-in and the
     * role check complete, so a failed check never subscribes to the server date.
     */
    private fun openScreen(
        login: String,
        password: String,
        screen: EndpointAuthProtectedScreen
    ): Observable<AuthPartialState> = when (screen) {
        // A tablet the server doesn't know yet has no date there: the prompt then gets "".
        EndpointAuthProtectedScreen.SYNC_SCREEN -> repository.getServerDate()
            .take(1)
            .defaultIfEmpty("")
            .map {
                // The last sync date and success flag are read when the server date arrives, not
                // when signIn is called.
                AuthPartialState.Sync(
                    login = login,
                    password = password,
                    lastDateSync = repository.getLastDateSync(),
                    lastSyncSuccess = repository.getLastSyncSuccess(),
                    serverDate = it
                ).partial()
            }
        // The other screens need no extra data and get the credentials back at once.
        EndpointAuthProtectedScreen.SETTING_SCREEN ->
            Observable.just(AuthPartialState.SignInSettingPerform(login, password).partial())
        EndpointAuthProtectedScreen.LOGGER_SCREEN ->
            Observable.just(AuthPartialState.SignInLoggerPerform(login, password).partial())
        EndpointAuthProtectedScreen.CLEAR_DATA_SCREEN ->
            Observable.just(AuthPartialState.SignInClearDataPerform(login, password).partial())
    }

    /**
     * Loaded(true) first and Loaded(false) last, also after an error, which becomes one Error.
     */
    private fun Observable<AuthPartialState>.withLoading(): Observable<AuthPartialState> =
        startWith(AuthPartialState.Loaded(true))
            .onErrorReturn { AuthPartialState.Error(it) }
            .concatWith(Observable.just(AuthPartialState.Loaded(false)))

    /**
     * Logs a successful server sign-in with the login as access subject. It is called from
     * doOnComplete, so only after both the sign-in and the role check succeed.
     */
    private fun logSignIn(login: String) {
        Operation.ServerLoginOperation(
            LoginResult.SuccessLogin(resourceRepository.getResultSuccess()),
            resourceRepository.getLogInTryServer()
        )
            .setAccessSubject(login)
            .let(operationRelay::pushOperation)
    }

    /**
     * An incorrect password is kept in the log entry, as ServerLoginOperation.withError does.
     */
    private fun logSignInError(login: String, password: String, error: Throwable) {
        // Called from doOnError, so a rejected role check is logged as a failed sign-in just like
        // a rejected password.
        Operation.ServerLoginOperation(
            LoginResult.UnsuccessfulLogin(resourceRepository.getResultUnSuccess()),
            resourceRepository.getLogInTryServer()
        )
            .withError(error, password)
            .setAccessSubject(login)
            .let(operationRelay::pushOperation)
    }
}
