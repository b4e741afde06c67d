/*
 * Runs the sign-in screen as a one-way MVI pipeline. Each view intent becomes an AuthPartialState
 * stream, mostly through interactor calls, and all of them are merged into one shared stream. That
 * stream feeds two consumers: globalEvent for navigation, messages and progress, and a scan with
 * reduce that folds partial states into the AuthViewState the view renders. Sign-in never reads
 * the text fields itself; it takes the credentials from the latest validation result.
 */
package com.torvinix.presentation.presention.auth

import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.auth.state.AuthPartialState
import com.torvinix.domain.entity.auth.state.AuthViewState
import com.torvinix.domain.entity.exceptions.DomainException
import com.torvinix.domain.entity.exceptions.Exceptions
import com.torvinix.domain.interactor.auth.AuthInteractor
import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import javax.inject.Inject
import timber.log.Timber

class AuthPresenter @Inject constructor(
    private val interactor: AuthInteractor,
    private val systemMessage: SystemMessage,
    private val navigationRelay: NavigationActionRelay,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<AuthView, AuthViewState>() {

    /**
     * Each partial state changes only the fields it concerns. doneAuth becomes true only on Sync,
     * so any later loading, error, validation or cancel clears it again. The settings, logger and
     * clear-data sign-ins leave the state unchanged because globalEvent handles them.
     */
    private val reduce =
        BiFunction { oldViewState: AuthViewState, partial: AuthPartialState ->
            // Validation states carry the entered password, so they are not logged
            if (partial !is AuthPartialState.ValidationFieldAuth) Timber.e(partial.toString())
            when(partial) {
                is AuthPartialState.Loaded -> oldViewState.copy(doneAuth = false)
                is AuthPartialState.Sync -> oldViewState.copy(doneAuth = true, lastSyncSuccess = partial.lastSyncSuccess, lastSyncDate = partial.lastDateSync, successLogin = partial.login, serverDate = partial.serverDate)
                is AuthPartialState.Error -> oldViewState.copy(doneAuth = false)
                is AuthPartialState.ValidationFieldAuth -> oldViewState.copy(validationResult = partial.successValidation, doneAuth = false)
                // Both SyncClosed and CancelScreen clear startSync; only SyncPendingStarted sets
                // it.
                AuthPartialState.SyncClosed -> oldViewState.copy(startSync = false)
                is AuthPartialState.SignInSyncPerform -> oldViewState.copy(doneAuth = false)
                is AuthPartialState.SyncCancel -> oldViewState.copy(doneAuth = false)
                AuthPartialState.CancelScreen -> oldViewState.copy(startSync =  false )
                is AuthPartialState.ServerEndPoint -> oldViewState.copy(serverEndPoint = partial.endPoint)
                is AuthPartialState.SyncPendingStarted -> oldViewState.copy(startSync = true, tabletName = partial.tabletName, showRegistration = false)

                // TabletNotRegistered is the only state that sets showRegistration;
                // CancelRegistration and SyncPendingStarted clear it.
                AuthPartialState.TabletNotRegistered -> oldViewState.copy(showRegistration = true)
                AuthPartialState.CancelRegistration -> oldViewState.copy(showRegistration = false)

                is AuthPartialState.SignInSettingPerform -> oldViewState
                is AuthPartialState.SignInLoggerPerform -> oldViewState
                is AuthPartialState.SignInClearDataPerform -> oldViewState
            }
        }

    override fun bindIntents() {
        // By default init emits once, so the endpoint is looked up a single time after binding.
        // getServerEndPoint returns a partial state directly rather than a stream.
        val defaultEndpointIntent =
            intent(AuthView::init)
                .map { interactor.getServerEndPoint() }

        // switchMap means a newly submitted name drops the result of any registration still in
        // flight.
        val registrationIntent = intent(AuthView::registrationIntent)
            .switchMap { interactor.registerTablet(it) }

        val cancelRegistrationIntent = intent(AuthView::cancelRegistrationIntent)
            .map { AuthPartialState.CancelRegistration }

        // combineLatest emits only after both login and password have emitted at least once; after
        // that, every edit triggers a new validation and switchMap discards the previous one.
        // share is needed because the merge and both sign-in paths subscribe to this stream.
        val validationFieldIntent =
            Observable.combineLatest(
                intent(AuthView::login),
                intent(AuthView::password),
                BiFunction { login: String, password: String ->
                    interactor.validationAuthField(login, password)
                }
            )
                .switchMap { it }
                .share()

        val syncClosedIntent = intent(AuthView::closeIntent)
            .map { AuthPartialState.SyncClosed }

        // The cast requires every value from validationAuthField to be ValidationFieldAuth.
        val processSignIn =
            BiFunction { endpoint: EndpointAuthProtectedScreen, auth: AuthPartialState ->
                (auth as AuthPartialState.ValidationFieldAuth)
                // The credentials are the ones carried by the last validation, paired with the
                // endpoint from the tap.
                interactor.signIn(auth.login, auth.password, endpoint)
            }

        // With withLatestFrom, taps made before validation has emitted are dropped. switchMap lets
        // a repeated tap cancel a sign-in that is still running.
        val signInIntent =
            intent(AuthView::signIn)
                .withLatestFrom(validationFieldIntent, processSignIn)
                .switchMap { it }

        val cancelScreenIntent =
            intent(AuthView::cancelScreen)
                .switchMap { interactor.cancel() }

        // The keyboard "done" action follows exactly the same path as the sign-in button.
        val enterKeyboardEventIntent =
            intent(AuthView::doneKeyboardSignIn)
                .withLatestFrom(validationFieldIntent, processSignIn)
                .switchMap { it }

        // flatMap, unlike the other intents, lets overlapping sync requests all run; a new one
        // does not cancel the previous.
        val syncIntent =
            intent(AuthView::requiredSync)
                .flatMap { interactor.goSync(it) }

        // share keeps a single upstream subscription for the two consumers below, so interactor
        // calls are not repeated per subscriber.
        val perform =
            Observable.merge(
                listOf(
                    validationFieldIntent,
                    defaultEndpointIntent,
                    enterKeyboardEventIntent,
                    signInIntent,
                    cancelScreenIntent,
                    syncIntent,
                    registrationIntent,
                    syncClosedIntent,
                    cancelRegistrationIntent
                )
            )
                .share()


        // This subscribes first, so each partial state reaches globalEvent before the reducer.
        perform.subscribe { globalEvent(it) }.bind()

        // Credentials count as invalid until the first validation arrives.
        val initial = AuthViewState(validationResult = false)

        // scan emits the initial state before any partial, so render is called once immediately.
        subscribeViewState(perform.scan(initial, reduce), AuthView::render)
    }

    /**
     * Only side effects happen here; the view state is untouched. Partial states not listed, such
     * as validation or Sync, are ignored.
     */
    private fun globalEvent(it: AuthPartialState) {
        when(it) {
            is AuthPartialState.SignInSyncPerform -> with(it) {
                navigationRelay.pushAction(NavigationAction.SignIn.Authorization)
                // The successful flag only decides which message follows the navigation.
                if (successful)
                    systemMessage.send(resourceManager.getString(R.string.sync_perform))
                else
                    systemMessage.send(resourceManager.getString(R.string.sync_error))
            }

            is AuthPartialState.SignInSettingPerform -> with(it) {
                navigationRelay.pushAction(NavigationAction.SignIn.SettingConnectionAction)
                systemMessage.send(resourceManager.getString(R.string.setting_connection_description))
            }

            is AuthPartialState.SignInLoggerPerform -> with(it) {
                navigationRelay.pushAction(NavigationAction.LoggerFlowAction(login))
                systemMessage.send(resourceManager.getString(R.string.log_secure))
            }
            is AuthPartialState.SignInClearDataPerform -> with(it) {
                navigationRelay.pushAction(NavigationAction.ClearDataFlowAction(login))
            }

            is AuthPartialState.SyncCancel -> {
                navigationRelay.pushAction(NavigationAction.SignIn.Authorization)
                systemMessage.send(resourceManager.getString(R.string.sync_cancel))
            }
            is AuthPartialState.Loaded -> systemMessage.showProgress(it.progress)
            is AuthPartialState.Error -> {
                Timber.e(it.error)

                // An error that is not a DomainException becomes null through the safe cast and
                // falls back to incorrect_data; for example, a plain IOException shows
                // incorrect_data.
                val resourceStringId =
                    when ((it.error as? DomainException)?.enumException) {
                        Exceptions.NO_INTERNET_EXCEPTION -> R.string.no_internet
                        Exceptions.ACCESS_DENIED_EXCEPTION -> R.string.access_denied
                        else -> {
                            R.string.incorrect_data
                        }
                    }

                systemMessage.send(resourceManager.getString(resourceStringId))
            }

            is AuthPartialState.CancelScreen -> {
                // The reducer also clears startSync for this same state.
                navigationRelay.pushAction(NavigationAction.Back)
            }
        }
    }

}
