/*
 * Closed set of navigation requests that screens push through NavigationActionRelay and that flow
 * screens match with when and is checks. The singleton objects carry no data, while the data
 * classes carry what the target screen needs.
 */
package com.torvinix.presentation.system.actions

import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.list.RoomInfo

/**
 * Navigation requests pushed through NavigationActionRelay. AppPresenter switches the main flow on
 * SignIn and LogOut; the auth flow handles the nested actions inside its own nav host. The nested
 * objects are plain NavigationActions, not subtypes of SignIn or LogOut, so "is SignIn" matches
 * only the real sign-in.
 */
sealed class NavigationAction {

    object SignIn : NavigationAction() {
        object Authorization : NavigationAction()
        object SyncAction : NavigationAction()
        object SettingConnectionAction : NavigationAction()
    }

    object LogOut : NavigationAction() {
        object AdminNavigation : NavigationAction()
    }

    object Back : NavigationAction()

    data class LoggerFlowAction(val userName: String) : NavigationAction()

    data class ClearDataFlowAction(val userName: String) : NavigationAction()

    /**
     * TaskDescription and RoomDescription hand the chosen entity itself to the screen that shows
     * it.
     */
    data class TaskDescription(val task: TaskInfo) : NavigationAction()

    data class RoomDescription(val room: RoomInfo) : NavigationAction()
}
