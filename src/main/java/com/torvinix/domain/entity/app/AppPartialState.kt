/*
 * A closed set of partial results for the app screen. The data classes carry a payload such as a
 * message, user name, task, room or locale, while the objects carry none. Because the class is
 * sealed, a when over it can cover every case with no else branch.
 */
package com.torvinix.domain.entity.app

import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.list.RoomInfo
import java.util.Locale

sealed class AppPartialState {
    data class Progress(val value: Boolean) : AppPartialState()
    data class Toast(val message: String) : AppPartialState()
    data class Snackbar(val message: String) : AppPartialState()
    /**
     * The objects are single instances, so a check with == or is matches them.
     */
    object Restore : AppPartialState()
    object Refresh : AppPartialState()
    object SignIn : AppPartialState()
    object LogOut : AppPartialState()
    data class LoggerFlow(val userName: String) : AppPartialState()
    data class ClearDataFlow(val userName: String) : AppPartialState()
    data class TaskDescription(val task: TaskInfo) : AppPartialState()
    data class RoomDescription(val room: RoomInfo) : AppPartialState()
    data class LangChanges(val locale: Locale) : AppPartialState()
    object LangNotChanged : AppPartialState()
}
