/*
 * Turns popup-menu clicks, Wi-Fi status callbacks and navigation actions into screen changes, user
 * messages and operation-log entries for the authorization flow. All three inputs are subscribed
 * in bindIntents. Menu clicks and navigation actions both end in Cicerone router calls, and many
 * of these rebuild the stack with AuthorizationScreen at its root. Log callbacks become
 * Operation.WifiOperation records pushed to operationRelay, and some cases also show a message.
 * The stored server path decides whether sync, journal and clear-data may open, and whether
 * settings are forced open once binding ends.
 */
package com.torvinix.presentation.presention.auth

import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.system.logging.FlashlightResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.domain.system.logging.WifiResult
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.system.wifiactions.WifiActionRelay
import com.torvinix.presentation.ui.Screens
import com.torvinix.presentation.ui.popup.LogCallback
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.utils.FlashlightProvider

import javax.inject.Inject

import ru.terrakok.cicerone.Router

import timber.log.Timber

class AuthFlowPresenter @Inject constructor(
    private val router: Router,
    private val wifiAction: WifiActionRelay,
    private val actionNavigation: NavigationActionRelay,
    private val settingPrefs: SettingConnectionPrefsProvider,
    private val systemMessage: SystemMessage,
    private val operationRelay: OperationRelay,
    private val resourceManager: ResourceManager,
    private val flashlightProvider: FlashlightProvider
) : BaseMviPresenter<AuthFlowView, Unit>() {

    /**
     * Sets up three subscriptions in order: menu clicks, log callbacks, then navigation actions.
     * After that it runs the empty-server-path check.
     */
    override fun bindIntents() {
        intent(AuthFlowView::clickMenuEvent).subscribe {
            when (it) {
                PopupButtonType.WIFI_ON_OFF -> Timber.d(it.toString())
                PopupButtonType.LANTERN -> {
                    // The flashlight state is read when the click is handled. Both branches record
                    // a Success result and differ only in the message and the operation label.
                    if (flashlightProvider.isFlashEnabled) {
                        systemMessage.send(resourceManager.getString(R.string.flashlight_on))
                        Operation.FlashlightOperation(FlashlightResult.Success(resourceManager.getString(R.string.resultSuccess)), resourceManager.getString(R.string.flashlight_on_operation))
                            .let { operation -> operationRelay.pushOperation(operation) }
                    } else {
                        systemMessage.send(resourceManager.getString(R.string.flashlight_off))
                        Operation.FlashlightOperation(FlashlightResult.Success(resourceManager.getString(R.string.resultSuccess)), resourceManager.getString(R.string.flashlight_off_operation))
                            .let { operation ->
                                operationRelay.pushOperation(operation)
                            }
                    }
                    // Only the LANTERN branch both acts and logs. WIFI_ON_OFF, AUTO_BRIGHTNESS,
                    // BRIGHTNESS and CLOSE_APP only log the button type.
                    Timber.d(it.toString())
                }
                PopupButtonType.AUTO_BRIGHTNESS -> Timber.d(it.toString())
                PopupButtonType.BRIGHTNESS -> Timber.d(it.toString())
                PopupButtonType.SYNC -> {
                    // An empty currentServerPath blocks the sync screen and shows a message
                    // instead. JOURNAL and CLEAR_DATA use the same guard.
                    if (settingPrefs.currentServerPath.isEmpty()) {
                        systemMessage.send(resourceManager.getString(R.string.do_not_connection_to_server_path))
                    } else {
                        // newRootChain clears the back stack and pushes AuthorizationScreen
                        // followed by the target, so going back from the target lands on
                        // authorization.
                        router.newRootChain(
                            Screens.FlowAuthScreen.AuthorizationScreen,
                            Screens.FlowAuthScreen.AuthSyncScreen
                        )
                    }
                }
                // This branch has no server-path guard, so connection settings can open even while
                // no path is stored.
                PopupButtonType.CONNECTION_SETTINGS -> {
                    router.newRootChain(
                        Screens.FlowAuthScreen.AuthorizationScreen,
                        Screens.FlowAuthScreen.SettingConnectionScreen
                    )
                }
                PopupButtonType.JOURNAL -> {
                    if (settingPrefs.currentServerPath.isEmpty()) {
                        systemMessage.send(resourceManager.getString(R.string.do_not_connection_to_server_path))
                    } else {
                        router.newRootChain(
                            Screens.FlowAuthScreen.AuthorizationScreen,
                            Screens.FlowAuthScreen.AuthLoggerScreen
                        )
                    }
                }
                PopupButtonType.CLEAR_DATA -> {
                    if (settingPrefs.currentServerPath.isEmpty()) {
                        systemMessage.send(resourceManager.getString(R.string.do_not_connection_to_server_path))
                    } else {
                        router.newRootChain(
                            Screens.FlowAuthScreen.AuthorizationScreen,
                            Screens.FlowAuthScreen.AuthClearDataScreen
                        )
                    }
                }
                PopupButtonType.CLOSE_APP -> Timber.d(it.toString())
                else -> {}
            }
        }.bind()

        // Each LogCallback subtype maps to one WifiOperation pushed to operationRelay. Some
        // subtypes also show a user-facing message first.
        intent(AuthFlowView::logEvent).subscribe {
            if (it is LogCallback.Wifi) {
                // A message appears only when Wi-Fi was turned off. Turning it on produces a log
                // entry alone.
                if (!it.isEnabled)
                    systemMessage.send(resourceManager.getString(R.string.wifi_disabled))
                // The result is WifiEnabled with the success string in both states, and only the
                // operation label depends on isEnabled.
                val wifiOperation = Operation.WifiOperation(
                    WifiResult.WifiEnabled(resourceManager.getString(R.string.resultSuccess)),
                    resourceManager.getString(if (it.isEnabled) R.string.wifi_enabled_log else R.string.wifi_disabled_log)
                )
                // A null networkName becomes an empty string via orEmpty before it is formatted
                // into the extra info.
                if (!it.isEnabled) {
                    wifiOperation.withAdditionalData(
                        resourceManager.getString(
                            R.string.wifi_disabled_log_additional_info,
                            it.networkName.orEmpty()
                        )
                    )
                }
                operationRelay.pushOperation(wifiOperation)
            } else if (it is LogCallback.Connected) {
                // A successful connection is logged without a user message, with the network name
                // formatted into the additional data.
                val wifiOperation = Operation.WifiOperation(
                        WifiResult.WifiEnabled(resourceManager.getString(R.string.resultSuccess)),
                        resourceManager.getString(R.string.wifi_connected_operation_log)
                ).withAdditionalData(
                            resourceManager.getString(
                                R.string.wifi_connected_log,
                                it.networkName
                            )
                        )
                operationRelay.pushOperation(wifiOperation)
            } else if (it is LogCallback.Disconnected) {
                // A disconnect always shows a message. Its operation carries an empty result
                // string instead of the success text.
                systemMessage.send(resourceManager.getString(R.string.wifi_disconnected_message))
                val wifiOperation = Operation.WifiOperation(
                        WifiResult.WifiEnabled(""),
                        resourceManager.getString(R.string.wifi_disconnected_operation_log)
                ).withAdditionalData(
                            resourceManager.getString(
                                R.string.wifi_disconnected_log_lose_connection,
                                it.networkName
                            )
                        )
                operationRelay.pushOperation(wifiOperation)
            } else if (it is LogCallback.ErrorWhileConnectingByUser) {
                // isAuthError decides between an authentication failure and an unreachable
                // network. Both paths record WifiEnabled with the unsuccess string and false, and
                // both reuse the connected-operation label.
                if (it.isAuthError) {
                    systemMessage.send(
                            resourceManager.getString(
                                R.string.wifi_auth_message_error,
                                it.networkName
                        )
                    )
                    // Only the authentication-error path adds withIncorrectPassword, filled with
                    // the no-data string.
                    val operation = Operation.WifiOperation(
                        WifiResult.WifiEnabled(resourceManager.getString(R.string.resultUnSuccess), false),
                        resourceManager.getString(R.string.wifi_connected_operation_log)
                    ).withAdditionalData(
                        resourceManager.getString(
                            R.string.wifi_auth_log_error,
                            it.networkName
                        )
                    ).withIncorrectPassword(resourceManager.getString(R.string.wifi_auth_log_no_data))
                    operationRelay.pushOperation(operation)
                } else {
                    systemMessage.send(
                            resourceManager.getString(
                                R.string.wifi_network_unavailable_message,
                                it.networkName
                        )
                    )
                    val operation = Operation.WifiOperation(
                        WifiResult.WifiEnabled(resourceManager.getString(R.string.resultUnSuccess), false),
                        resourceManager.getString(R.string.wifi_connected_operation_log)
                    ).withAdditionalData(
                        resourceManager.getString(
                            R.string.wifi_network_unavailable_log,
                            it.networkName
                        )
                    )
                    operationRelay.pushOperation(operation)
                }
            } else if (it is LogCallback.AlreadyConnected) {
                // An already-connected network is logged only, with an empty result string and no
                // message to the user.
                val wifiOperation = Operation.WifiOperation(
                        WifiResult.WifiEnabled(""),
                        resourceManager.getString(R.string.wifi_already_connected_operation_log)
                ).withAdditionalData(
                            resourceManager.getString(
                                R.string.wifi_already_connected_log,
                                it.networkName
                            )
                        )
                operationRelay.pushOperation(wifiOperation)
            }
        }.bind()

        // Navigation actions pushed from elsewhere to actionNavigation drive the router here.
        // Unlisted actions are ignored.
        actionNavigation.get().subscribe {
            when (it) {
                // newRootScreen replaces the whole stack with authorization alone.
                NavigationAction.SignIn.Authorization -> {
                    router.newRootScreen(Screens.FlowAuthScreen.AuthorizationScreen)
                }
                is NavigationAction.SignIn.SyncAction -> {
                    router.newRootChain(Screens.FlowAuthScreen.AuthorizationScreen, Screens.FlowAuthScreen.AuthSyncScreen)
                }
                NavigationAction.SignIn.SettingConnectionAction -> {
                    router.newRootChain(Screens.FlowAuthScreen.AuthorizationScreen, Screens.FlowAuthScreen.SettingConnectionScreen)
                }
                // The admin logout path makes the sync screen the sole root, without authorization
                // beneath it.
                NavigationAction.LogOut.AdminNavigation -> {
                    router.newRootScreen(Screens.FlowAuthScreen.AuthSyncScreen)
                }
                // exit closes the current screen.
                NavigationAction.Back -> {
                    router.exit()
                }
                else -> {}
            }
        }.bind()

        // This check runs after the navigation subscription exists, so the settings action pushed
        // here reaches the handler above. That handler opens the authorization-then-settings chain
        // when no server path is stored.
        if (settingPrefs.currentServerPath.isEmpty()) {
            actionNavigation.pushAction(NavigationAction.SignIn.SettingConnectionAction)
        }
    }
}
