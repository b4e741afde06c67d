/*
 * Handles the logout popup's button taps from the view. Closing the app or logging out first
 * switches the flashlight off if it is lit, logging an operation for the current user, and then
 * clears the local authorisation flag. Logging out also pushes a navigation action. The lantern
 * button leaves the flashlight as it is: it only reports the current state as a message and pushes
 * a matching operation record. The single subscription is handed to bind.
 */
package com.torvinix.presentation.presention.base

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.system.logging.FlashlightResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.utils.FlashlightProvider
import javax.inject.Inject
import timber.log.Timber

class LogOutPresenter @Inject constructor(
    private val navigation: NavigationActionRelay,
    private val prefs: AppPrefsProvider,
    private val flashlightProvider: FlashlightProvider,
    private val systemMessage: SystemMessage,
    private val operationRelay: OperationRelay,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<LogOutView, Any>() {

    override fun bindIntents() {
        val d = intent(LogOutView::popupAction)
                .subscribe { button ->
                    when (button) {
                        // Closing the app clears the authorisation flag but pushes no navigation
                        // action, so the screen is left as it is.
                        PopupButtonType.CLOSE_APP -> {
                            autoDisableFlashlight()
                            prefsLogout()
                        }
                        // The flashlight record reads the user's name from prefs, and it is built
                        // before the authorisation flag is cleared and before navigation is
                        // pushed.
                        PopupButtonType.LOGOUT -> {
                            autoDisableFlashlight()
                            prefsLogout()
                            visualLogout()
                        }
                        PopupButtonType.LANTERN ->{
                            // This branch only reads the flashlight state and never toggles it.
                            // The two branches differ only in the message and the operation label
                            // they use.
                            if(flashlightProvider.isFlashEnabled){
                                systemMessage.send(resourceManager.getString(R.string.flashlight_on))
                                val lock = Operation.FlashlightOperation(
                                        FlashlightResult.Success(resourceManager.getString(R.string.resultSuccess)),
                                        resourceManager.getString(R.string.flashlight_on_operation))
                                        .setAccessSubject(prefs.getCurrentUser().fullName)
                                // Each lantern tap pushes exactly one operation, so repeated taps
                                // produce repeated records.
                                operationRelay.pushOperation(lock)
                            }else{
                                systemMessage.send(resourceManager.getString(R.string.flashlight_off))
                                val lock = Operation.FlashlightOperation(
                                        FlashlightResult.Success(resourceManager.getString(R.string.resultSuccess)),
                                        resourceManager.getString(R.string.flashlight_off_operation))
                                        .setAccessSubject(prefs.getCurrentUser().fullName)
                                operationRelay.pushOperation(lock)
                            }
                            Timber.d(button.toString())
                        }
                        else -> {
                            // Any other button type is only logged as an error and otherwise
                            // ignored.
                            Timber.e(button.toString())
                        }
                    }
                }
        bind(d)
    }


    /**
     * Does nothing when the flashlight is already off. Otherwise it turns the light off, tells the
     * user, and records the operation with the extra auto marker, which sets it apart from manual
     * lantern records.
     */
    private fun autoDisableFlashlight() {
        if (flashlightProvider.isFlashEnabled) {
            flashlightProvider.turnFlashlightOff()
            systemMessage.send(resourceManager.getString(R.string.flashlight_off))
            val lock = Operation.FlashlightOperation(
                FlashlightResult.Success(resourceManager.getString(R.string.resultSuccess)),
                resourceManager.getString(R.string.flashlight_off_operation)
            )
                .setAccessSubject(prefs.getCurrentUser().fullName)
                .withAdditionalData(resourceManager.getString(R.string.auto))
            operationRelay.pushOperation(lock)
        }
    }

    private fun prefsLogout() {
        // Only flips the stored flag; leaving the screen is done separately by visualLogout.
        prefs.setLocalAuthorisation(false)
    }

    private fun visualLogout() {
        navigation.pushAction(NavigationAction.LogOut)
    }

}
