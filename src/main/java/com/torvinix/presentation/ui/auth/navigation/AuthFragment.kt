/*
 * Abstract login screen in an MVI setup: it turns the login and password fields, sign-in clicks,
 * the keyboard Done key, cancel clicks and dialog callbacks into Observables that AuthPresenter
 * subscribes to. It then draws each AuthViewState by enabling sign-in, filling in the description
 * and showing the registration, sync-progress or required-sync dialogs. Dialog callbacks only push
 * into private PublishRelays, so the presenter keeps one stream per event even after a dialog is
 * rebuilt. installModules binds the auth dependencies into the Toothpick scope that
 * createPresenter reads AuthPresenter from. Subclasses supply only targetScreen, which every
 * sign-in event carries.
 */
package com.torvinix.presentation.ui.auth.navigation

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.auth.state.AuthViewState
import com.torvinix.domain.event.SyncEventClick
import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen
import com.torvinix.data.service.auth.AuthNetworkService
import com.torvinix.data.service.synchronization.SynchronizationService
import com.torvinix.data.toothpick.module.AuthModule
import com.torvinix.domain.interactor.auth.AuthInteractor
import com.torvinix.domain.repository.SynchronizationRepository
import com.torvinix.domain.repository.auth.AuthRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.hideKeyboard
import com.torvinix.presentation.extension.onImeActionDoneClicks
import com.torvinix.presentation.presention.auth.AuthPresenter
import com.torvinix.presentation.presention.auth.AuthView
import com.torvinix.presentation.ui.auth.dialog.RegistrationDialog
import com.torvinix.presentation.ui.auth.dialog.RequiredSyncDialog
import com.torvinix.presentation.ui.auth.dialog.SyncProcessDialogFragment
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.ValidationTextError
import io.reactivex.Observable
import timber.log.Timber
import toothpick.Scope

/**
 * Each dialog is found again by its tag, so it is shown at most once and can be reattached after
 * being recreated.
 */
private const val SYNC_DIALOG_TAG = "sync dialog tag"
private const val PENDING_SYNC_DIALOG_TAG = "pending dialog  tag"
private const val REGISTRATION_DIALOG_TAG = "registration dialog tag"

abstract class AuthFragment : MviBaseFragment<AuthView, AuthPresenter>(), AuthView {

	/**
	 * Relays never complete or error, so a dialog closing does not end the presenter's
	 * subscription.
	 */
	private val cancelPendingRelay: PublishRelay<Unit> = PublishRelay.create()
	private val closeRelay: PublishRelay<Unit> = PublishRelay.create()
	private val registrationIntent: PublishRelay<String> = PublishRelay.create()
	private val cancelRegistrationRelay: PublishRelay<Unit> = PublishRelay.create()
	private val actionEvent: PublishRelay<SyncEventClick> = PublishRelay.create()
	private val keyboardEventDone: PublishRelay<Unit> = PublishRelay.create()

	/**
	 * A cancel comes either from the cancel view or from the pending sync dialog's cancel
	 * callback, merged into one stream.
	 */
	override fun cancelScreen(): Observable<Unit> {
		val observable = requireView().findViewById<TextView>(R.id.cancelAuthView).clicks()
		return Observable.merge(observable, cancelPendingRelay)
	}

	/**
	 * hide() exposes the relay as read-only, so callers cannot push events into it.
	 */
	override fun closeIntent(): Observable<Unit> = closeRelay.hide()

	override fun createPresenter(): AuthPresenter = scope.getInstance(AuthPresenter::class.java)

	override fun installModules(scope: Scope) {
		scope.installModules(object : AuthModule() {
			init {
				initAuth()
				bind(ValidationTextError::class.java).toInstance(ValidationTextError())
				// Repository and interactor bindings are singletons within this scope.
				bind(SynchronizationRepository::class.java).to(SynchronizationService::class.java).singleton()
				bind(AuthRepository::class.java).to(AuthNetworkService::class.java).singleton()
				bind(AuthInteractor::class.java).to(AuthInteractor::class.java).singleton()
			}
		})
		super.installModules(scope)
	}

	override val layoutRes: Int = R.layout.fragment_auth

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Pressing Done on the password field hides the keyboard and emits on keyboardEventDone,
		// which doneKeyboardSignIn maps to targetScreen; the subscription is passed to bind.
		val bgView = requireView().findViewById<TextInputEditText>(R.id.passwordEditText)
		bgView.onImeActionDoneClicks()
				.subscribe {
					hideKeyboard()
					keyboardEventDone.accept(Unit)
				}
				.also { bind(it) }
	}

	override fun registrationIntent(): Observable<String> = registrationIntent.hide()

	override fun cancelRegistrationIntent(): Observable<Unit> = cancelRegistrationRelay.hide()

	override fun render(viewState: AuthViewState) {
		// Every state is logged at error level.
		Timber.e(viewState.toString())
		when {
			viewState.showRegistration -> showTabletRegistrationDialog()
		}

		// Sign-in stays disabled while validationResult is false.
		requireView().findViewById<TextView>(R.id.singInView).isEnabled = viewState.validationResult
		requireView().findViewById<TextView>(R.id.textDescriptionView).text = getString(R.string.description_first_connect, viewState.serverEndPoint)

		if (viewState.startSync) {
			// The lookup must use the same manager that show() uses below, or the dialog would be
			// created again on every render.
			val progressDialog = requireActivity().supportFragmentManager.findFragmentByTag(PENDING_SYNC_DIALOG_TAG)
			if (progressDialog == null) {
				SyncProcessDialogFragment.newInstance(
						scope.name.toString(),
						viewState.successLogin,
						viewState.tabletName,
						{ cancelPendingRelay.accept(Unit) },
						{ closeRelay.accept(Unit) }
				)
						.show(requireActivity().supportFragmentManager, PENDING_SYNC_DIALOG_TAG)
			}
		}

		// The RequiredSyncDialog is shown only when none is already tagged.
		if (viewState.doneAuth && requireFragmentManager().findFragmentByTag(SYNC_DIALOG_TAG) == null) {
			RequiredSyncDialog.newInstance(
					viewState.lastSyncDate,
					viewState.lastSyncSuccess,
					viewState.serverDate,
					{ actionEvent.accept(it) })
					.show(requireFragmentManager(), SYNC_DIALOG_TAG)
		}
		// A dialog the system made anew (the device turned, the process came back) gets its
		// callbacks again; they are not in its arguments.
		(requireFragmentManager().findFragmentByTag(SYNC_DIALOG_TAG) as? RequiredSyncDialog)?.click = { actionEvent.accept(it) }
		(requireActivity().supportFragmentManager.findFragmentByTag(PENDING_SYNC_DIALOG_TAG) as? SyncProcessDialogFragment)?.apply {
			onCancel = { cancelPendingRelay.accept(Unit) }
			onClose = { closeRelay.accept(Unit) }
		}
		(requireActivity().supportFragmentManager.findFragmentByTag(REGISTRATION_DIALOG_TAG) as? RegistrationDialog)?.apply {
			onRegister = { registrationIntent.accept(it) }
			onCancel = { cancelRegistrationRelay.accept(Unit) }
		}
	}

	/**
	 * Called on each render with showRegistration set; the tag check keeps it to a single
	 * RegistrationDialog.
	 */
	private fun showTabletRegistrationDialog() {
		val progressDialog = requireActivity().supportFragmentManager.findFragmentByTag(REGISTRATION_DIALOG_TAG)
		if (progressDialog == null) {
			RegistrationDialog.newInstance(
					{ registrationIntent.accept(it) },
					{ cancelRegistrationRelay.accept(Unit) })
					.show(requireActivity().supportFragmentManager, REGISTRATION_DIALOG_TAG)
		}
	}

	/**
	 * skipInitialValue drops the text present at subscription, so only edits reach the presenter,
	 * as Strings.
	 */
	override fun password(): Observable<String> = requireView().findViewById<TextInputEditText>(R.id.passwordEditText).textChanges().skipInitialValue().map(CharSequence::toString)

	override fun login(): Observable<String> = requireView().findViewById<TextInputEditText>(R.id.loginEditText).textChanges().skipInitialValue().map(CharSequence::toString)

	/**
	 * Each click on the sign-in view emits this fragment's targetScreen.
	 */
	override fun signIn(): Observable<EndpointAuthProtectedScreen> {
		val clickActionEvent = requireView().findViewById<TextView>(R.id.singInView).clicks()
		return clickActionEvent.map { targetScreen }
	}

	override fun doneKeyboardSignIn(): Observable<EndpointAuthProtectedScreen> = keyboardEventDone.hide().map { targetScreen }

	override fun requiredSync(): Observable<SyncEventClick> = actionEvent.hide()

	/**
	 * Chooses which protected screen this auth screen unlocks; it is read on every sign-in event.
	 */
	abstract val targetScreen: EndpointAuthProtectedScreen
}
