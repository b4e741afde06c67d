/*
 * MVI presenter for the app shell, turning view intents, system messages, navigation actions and
 * language updates into side effects and rendered states. getActions merges twelve sources into
 * one shared stream of AppPartialState. bindIntents hands that stream first to subscribeActions,
 * which does navigation and operation logging, and then to a scan over reducer whose results go to
 * AppView.render. The Wi-Fi-at-start and flashlight intents are subscribed separately inside
 * getActions and only log or act, never changing the view state.
 */
package com.torvinix.presentation.presention.app

import android.net.wifi.WifiManager
import android.os.Build
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.entity.app.AppPartialState
import com.torvinix.domain.entity.app.AppViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.DidShowNoLinkDialogProvider
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.interactor.LangInteractor
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.system.logging.FlashlightResult
import com.torvinix.domain.system.logging.LogOutResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.domain.system.logging.WifiResult
import com.torvinix.presentation.BuildConfig
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.Screens
import com.torvinix.presentation.ui.auth.WifiReceiver
import com.torvinix.presentation.ui.popup.LogCallback
import com.torvinix.presentation.utils.FlashlightProvider
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import ru.terrakok.cicerone.Router
import javax.inject.Inject

class AppPresenter @Inject constructor(
	private val systemMessage: SystemMessage,
	private val navigationRelay: NavigationActionRelay,
	private val router: Router,
	private val operationLogger: OperationRelay,
	private val prefs: AppPrefsProvider,
	private val resourceRepository: ResourceRepository,
	private val langInteractor: LangInteractor,
	private val didShowNoLinkDialogProvider: DidShowNoLinkDialogProvider,
	private val wifiManager: WifiManager,
	private val wifiReceiver: WifiReceiver,
	private val flashlightProvider: FlashlightProvider
) : BaseMviPresenter<AppView, AppViewState>() {

	/**
	 * Restore, Toast, Snackbar and Progress set their own render mode, the language cases change
	 * only langChanged and keep the previous render, and any other partial state resets render to
	 * NONE; for example Toast then SignIn gives render TOAST then NONE.
	 */
	private val reducer = BiFunction { oldState: AppViewState, partialState: AppPartialState ->
		when (partialState) {
			is AppPartialState.Progress ->
				oldState.copy(
					render = AppViewState.Render.PROGRESS,
					progress = partialState.value
				)
			is AppPartialState.Toast ->
				oldState.copy(
					render = AppViewState.Render.TOAST,
					toast = partialState.message
				)
			is AppPartialState.Snackbar ->
				oldState.copy(
					render = AppViewState.Render.SNACK_BAR,
					snackBar = partialState.message
				)
			is AppPartialState.Restore ->
				oldState.copy(render = AppViewState.Render.RESTORE)
            is AppPartialState.LangChanges ->
                oldState.copy(langChanged = true)
            is AppPartialState.LangNotChanged ->
                oldState.copy(langChanged = false)
			else -> oldState.copy(render = AppViewState.Render.NONE)
		}
	}

	override fun bindIntents() {
		val actions: (Observable<AppPartialState>) -> Unit = { observable ->
			subscribeActions(observable)
		}

		// scan starts from a default AppViewState and emits it as well, and distinctUntilChanged
		// drops any state equal to the one before it.
		val viewStateDispatcher: (Observable<AppPartialState>) -> Unit = { observable ->
			subscribeViewState(
				observable.scan(AppViewState(), reducer).distinctUntilChanged(),
				AppView::render
			)
		}

		// apply runs subscribeActions on the stream and returns that same stream, so the
		// side-effect subscription is made before the view-state subscription.
		viewStateDispatcher(getActions().apply(actions))
	}

	private fun subscribeActions(actions: Observable<AppPartialState>) {
		bind(
			actions.subscribe {
				// Partial states for messages, restore, refresh and language are not handled here;
				// they only matter to the reducer.
				when (it) {
					is AppPartialState.LogOut -> logOut()
					is AppPartialState.SignIn -> {
						// отключаем Wi-Fi при входе (только Android ниже 10)
						if (wifiManager.isWifiEnabled
							&& BuildConfig.USE_WIFI
							&& (Build.VERSION.SDK_INT < 29)
						) {
							// The Wi-Fi notice goes out before the radio is switched off.
							systemMessage.send(resourceRepository.getWifiDisabledMessage())

							// The SSID is read while still connected so the log names the network
							// being left.
							val networkName = wifiManager.getConnectionInfo().ssid
							// The flag is set before the Wi-Fi state change it concerns.
							wifiReceiver.dontSendStatuses = true
							wifiManager.isWifiEnabled = false

							Operation.WifiOperation(
								WifiResult.WifiDisabled(resourceRepository.getResultSuccess()),
								resourceRepository.getLogOperationWifiDisabled()
							).withAdditionalData(
								resourceRepository.logWifiDisabled(networkName)
							).let { operation ->
								operation.setAccessSubject(prefs.getCurrentUser().fullName)
								// The disable is logged under the current user's full name.
								operationLogger.pushOperation(operation)
							}
						}
						// The stack is reset to the flow root on every sign-in, whether or not
						// Wi-Fi was turned off.
						router.newRootScreen(Screens.FlowRootScreen)
					}
					is AppPartialState.TaskDescription -> router.navigateTo(Screens.DetailTaskFlowRootScreen(it.task))
					is AppPartialState.RoomDescription -> navigateToRoomDetails(it.room)
					is AppPartialState.LoggerFlow -> startLoggerFlow(it.userName)
					is AppPartialState.ClearDataFlow -> startClearDataFlow(it.userName)
				}
			}
		)
	}

	private fun navigateToRoomDetails(room: RoomInfo) {
		// The shown flag is cleared each time a room is opened.
		didShowNoLinkDialogProvider.didShow = false
		router.navigateTo(Screens.DetailRoomFlowRootScreen(room))
	}

	/**
	 * Pushes two operations in order, journal opened and then the admin auto-logout attempt, both
	 * attributed to userName, before navigating.
	 */
	private fun startLoggerFlow(userName: String) {
		Operation.LogViewOpen(
			resourceRepository.getResultSuccess(),
			resourceRepository.getLogJournalOpening()
		)
			.setAccessSubject(userName)
			.let { operation ->
				operationLogger.pushOperation(operation)
				// отправляем запрос на выход по логину
				Operation.AdminAutoLogOutOperation(
					resourceRepository.getResultSuccess(),
					resourceRepository.getLogOutTryServer()
				)
					.setAccessSubject(userName)
					.let { operationLogger.pushOperation(it) }
			}
		// Cicerone makes the auth screen the root with the log flow above it, so leaving the log
		// flow returns to auth.
		router.newRootChain(Screens.FlowAuthScreen, Screens.LogFlow(userName))
	}

	private fun startClearDataFlow(userName: String) {
		router.newRootChain(Screens.FlowAuthScreen, Screens.ClearDataFlow(userName))
	}

	/**
	 * The local logout is logged with the current user's name before the stack is reset to the
	 * auth screen.
	 */
	private fun logOut() {
		Operation.LogOutOperation(
			LogOutResult.SuccessLogOut(resourceRepository.getResultSuccess()),
			resourceRepository.getLogOutTryLocal()
		).let { operation ->
			operation.setAccessSubject(prefs.getCurrentUser().fullName)
			operationLogger.pushOperation(operation)
		}
		router.newRootScreen(Screens.FlowAuthScreen)
	}

	/**
	 * Each navigation branch subscribes to the relay separately and keeps only its own action
	 * type.
	 */
	private fun getActions(): Observable<AppPartialState> {
		val restore: Observable<AppPartialState> = intent(AppView::restore).map {
			AppPartialState.Restore
		}
		val toast: Observable<AppPartialState> = systemMessage.notifier
			.filter { it.type is SystemMessage.Type.Toast }
			.map { AppPartialState.Toast(it.text) }

		val snackbar: Observable<AppPartialState> = systemMessage.notifier
			.filter { it.type is SystemMessage.Type.Snackbar }
			.map { AppPartialState.Snackbar(it.text) }
		val progress: Observable<AppPartialState> = systemMessage.notifier
			.filter { it.type is SystemMessage.Type.Progress }
			.map { AppPartialState.Progress(it.progress) }
		val signIn: Observable<AppPartialState> = navigationRelay.get()
			.filter { it is NavigationAction.SignIn }
			.map { AppPartialState.SignIn }
		val logOut: Observable<AppPartialState> = navigationRelay.get()
			.filter { it is NavigationAction.LogOut }
			.map { AppPartialState.LogOut }

		val loggerFlowAction: Observable<AppPartialState> = navigationRelay.get()
			.ofType(NavigationAction.LoggerFlowAction::class.java)
			.map { AppPartialState.LoggerFlow(it.userName) }

		val clearDataFlowAction: Observable<AppPartialState> = navigationRelay.get()
			.ofType(NavigationAction.ClearDataFlowAction::class.java)
			.map { AppPartialState.ClearDataFlow(it.userName) }

		val taskDescription: Observable<AppPartialState> = navigationRelay.get()
			.ofType(NavigationAction.TaskDescription::class.java)
			.map { AppPartialState.TaskDescription(it.task) }

		val roomDescription: Observable<AppPartialState> = navigationRelay.get()
			.ofType(NavigationAction.RoomDescription::class.java)
			.map { AppPartialState.RoomDescription(it.room) }
		val langChanges: Observable<AppPartialState> = langInteractor
			.userSelectingLanguageUpdates
			.flatMap { Observable.just(AppPartialState.LangChanges(it), AppPartialState.LangNotChanged) }
		val refresh: Observable<AppPartialState> = intent(AppView::refresh).map {
			AppPartialState.Refresh
		}

		// здесь пишем в логгер напрямую, не через состояние вида
		bind(
			intent(AppView::wifiAtStartApp).subscribe {
				// Only the two listed callback kinds are logged; the already-connected case
				// records the network name, the other records the not-connected text.
				when (it) {
					is LogCallback.AlreadyConnected -> Operation.WifiOperation(
						WifiResult.WifiEnabled(""),
						resourceRepository.getLogOperationWifiAlreadyConnected()
					).withAdditionalData(
						resourceRepository.logWifiAlreadyConnectedNetwork(it.networkName)
					).let(operationLogger::pushOperation)
					is LogCallback.WifiAlreadyEnabledWithoutConnection -> Operation.WifiAlreadyEnabled(
						WifiResult.WifiEnabled(""),
						resourceRepository.getLogOperationWifiAlreadyEnabled()
					).withAdditionalData(
						resourceRepository.getNetworkNotConnected()
					).let(operationLogger::pushOperation)
				}
			}
		)

		// These subscriptions are made whenever getActions runs, that is during bindIntents, and
		// are kept with bind like the others.
		bind(
			intent(AppView::autoDisableFlashlight).subscribe {
				autoDisableFlashlight()
			}
		)

		// share lets the action and view-state subscribers use one upstream subscription instead
		// of subscribing to every source twice.
		return Observable.merge(
			listOf(
				restore,
				refresh,
				toast,
				snackbar,
				progress,
				signIn,
				logOut,
				taskDescription,
				roomDescription,
				loggerFlowAction,
				clearDataFlowAction,
				langChanges
			)
		).share()
	}

	private fun autoDisableFlashlight() {
		// Does nothing when the flash is off, so repeated triggers log only once.
		if (flashlightProvider.isFlashEnabled) {
			flashlightProvider.turnFlashlightOff()
			systemMessage.send(resourceRepository.getFlashlightOff())
			Operation.FlashlightOperation(
				FlashlightResult.Success(resourceRepository.getResultSuccess()),
				resourceRepository.getFlashlightOffOperation()
			)
				.setAccessSubject(
					if (prefs.getLocalAuthorisation()) {
						// The operation carries the user's name only under local authorisation,
						// otherwise an empty subject.
						prefs.getCurrentUser().fullName
					} else {
						""
					}
				)
				.withAdditionalData(resourceRepository.getAuto())
				.let(operationLogger::pushOperation)
		}
	}
}
