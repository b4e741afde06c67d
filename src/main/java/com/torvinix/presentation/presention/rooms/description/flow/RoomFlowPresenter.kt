/*
 * Connects the room flow screen's intents to domain and device actions. The interactor's
 * issue-execution stream is wrapped into view states and rendered. Popup button presses can turn
 * the flashlight off, clear local authorisation and trigger logout navigation. The initial intent
 * saves the opened room. Each flashlight report goes out twice, as a user-facing system message
 * and as an Operation pushed to the operation relay, and every subscription is handed to the base
 * presenter's bind.
 */
package com.torvinix.presentation.presention.rooms.description.flow

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.RoomFlowViewState
import com.torvinix.domain.interactor.rooms.RoomFlowInteractor
import com.torvinix.domain.system.logging.FlashlightResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.utils.FlashlightProvider
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import timber.log.Timber

/**
 * Presenter for room description flow.
 */
class RoomFlowPresenter @Inject constructor(
    private val navigation: NavigationActionRelay,
    private val interactor: RoomFlowInteractor,
    private val prefs: AppPrefsProvider,
    private val flashlightProvider: FlashlightProvider,
    private val systemMessage: SystemMessage,
    private val operationRelay: OperationRelay,
    private val resourceManager: ResourceManager
) : BaseMviPresenter<RoomFlowView, RoomFlowViewState>() {

    override fun bindIntents() {
        // Every emission of issueExecutionChanged becomes a fresh state, so the view receives
        // nothing until the interactor emits.
        val testState: Observable<RoomFlowViewState> = interactor.issueExecutionChanged()
            .map { RoomFlowViewState(it) }
        subscribeViewState(testState, RoomFlowView::render)

        val popupAction: Disposable = intent(RoomFlowView::popupAction)
            .subscribe {
                when (it) {
                    // CLOSE_APP only turns off the flashlight and clears local authorisation; it
                    // does not navigate, unlike LOGOUT.
                    PopupButtonType.CLOSE_APP -> {
                        autoDisableFlashlight()
                        prefsLogout()
                    }
                    PopupButtonType.LOGOUT -> {
                        autoDisableFlashlight()
                        prefsLogout()
                        // Navigation comes after the preference change, so the flag is already
                        // false when the logout action is pushed.
                        visualLogout()
                    }
                    // LANTERN does not change the flashlight here; it reads isFlashEnabled and
                    // reports the matching on or off message and operation.
                    PopupButtonType.LANTERN -> {
                        if (flashlightProvider.isFlashEnabled) {
                            systemMessage.send(resourceManager.getString(R.string.flashlight_on))
                            // These operations carry no access subject or additional data, unlike
                            // the one built in autoDisableFlashlight.
                            val operation = Operation.FlashlightOperation(
                                FlashlightResult.Success(
                                    resourceManager.getString(R.string.resultSuccess)
                                ),
                                resourceManager.getString(R.string.flashlight_on_operation)
                            )
                            operationRelay.pushOperation(operation)
                        } else {
                            systemMessage.send(resourceManager.getString(R.string.flashlight_off))
                            val operation = Operation.FlashlightOperation(
                                FlashlightResult.Success(
                                    resourceManager.getString(R.string.resultSuccess)
                                ),
                                resourceManager.getString(R.string.flashlight_off_operation)
                            )
                            operationRelay.pushOperation(operation)
                        }
                        Timber.d(it.toString())
                    }
                    else -> Timber.e(it.toString())
                }
            }
        bind(popupAction)

        // Each initial intent emission runs saveOpenedRoom; an error is only logged, but it still
        // terminates this subscription, so later emissions are ignored.
        val saveOpenedRoom: Disposable = intent(RoomFlowView::initialIntent)
            .flatMapCompletable { interactor.saveOpenedRoom() }
            .subscribe(
                { },
                { Timber.e(it) }
            )
        bind(saveOpenedRoom)
    }

    /**
     * Turns the flashlight off and logs the operation when it is on.
     */
    private fun autoDisableFlashlight() {
        // When the flashlight is already off, nothing is sent, so no duplicate off message or
        // operation appears.
        if (flashlightProvider.isFlashEnabled) {
            flashlightProvider.turnFlashlightOff()
            systemMessage.send(resourceManager.getString(R.string.flashlight_off))
            val operation = Operation.FlashlightOperation(
                FlashlightResult.Success(
                    resourceManager.getString(R.string.resultSuccess)
                ),
                resourceManager.getString(R.string.flashlight_off_operation)
            ).setAccessSubject(prefs.currentUser.fullName)
                .withAdditionalData(resourceManager.getString(R.string.auto))
            operationRelay.pushOperation(operation)
        }
    }

    private fun prefsLogout() {
        // Only the local authorisation flag changes; other stored preferences are left as they
        // are.
        prefs.localAuthorisation = false
    }

    private fun visualLogout() {
        navigation.pushAction(NavigationAction.LogOut)
    }
}
