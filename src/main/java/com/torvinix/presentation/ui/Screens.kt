/*
 * Defines the app's navigation destinations, each a BundleScreen that returns a fragment id from
 * getScreenId. Objects stand for destinations that take no arguments. Data classes carry domain
 * values and pack them in bundle() under string keys held in their companion objects. Any code
 * that reads these arguments must use the same constants, since the keys are the only link between
 * the screen that writes them and the code that reads them. Nesting inside FlowAuthScreen only
 * groups names. The nested objects are separate singletons with their own fragment ids and share
 * no state with their parent.
 */
package com.torvinix.presentation.ui

import android.os.Bundle
import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.presentation.R
import com.torvinix.presentation.system.navigation.BundleScreen

class Screens {
    /**
     * Destination for the auth flow container. Its nested screens are reached by qualified name,
     * for example Screens.FlowAuthScreen.AuthSyncScreen, and do not inherit or reuse this id.
     */
    object FlowAuthScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.flowAuthFragment
        }

        object AuthSyncScreen : BundleScreen() {
            override fun getScreenId(): Int {
                return R.id.syncAuthFragment
            }
        }

        object AuthLoggerScreen : BundleScreen() {
            override fun getScreenId(): Int {
                return R.id.loggerAuthFragment
            }
        }

        object AuthClearDataScreen : BundleScreen() {
            override fun getScreenId(): Int {
                return R.id.authConnectionClearFragment
            }
        }

        object SettingConnectionScreen : BundleScreen() {
            override fun getScreenId(): Int {
                return R.id.settingConnectionFragment
            }
        }

        object AuthorizationScreen : BundleScreen() {
            override fun getScreenId(): Int {
                return R.id.authorizationFragment
            }
        }
    }

    /**
     * Carries a non-null user name, so bundle() always returns exactly one String entry.
     */
    data class LogFlow(private val userName: String) : BundleScreen() {

        companion object {
            /**
             * LogFlow and ClearDataFlow both name this constant LOG_USER_KEY, but the two values
             * differ. A reference must be qualified by its class, or the reader will look under
             * the other screen's key and find nothing.
             */
            const val LOG_USER_KEY = "LogFlowScreenLogUserKey"
        }

        override fun getScreenId(): Int {
            return R.id.logFlowFragmentMain
        }
        /**
         * Builds a new Bundle on each call, so callers can change the result without affecting
         * later navigations.
         */
        override fun bundle(): Bundle {
            val args = Bundle()

            userName.let {
                args.putString(LOG_USER_KEY, it)
            }

            return args
        }
    }

    data class ClearDataFlow(private val userName: String) : BundleScreen() {
        companion object {
            const val LOG_USER_KEY = "ClearDataUserKey"
        }

        override fun getScreenId(): Int {
            return R.id.clearDataFlowFragment
        }
        /**
         * Same shape as LogFlow.bundle(), but stored under the ClearDataFlow key, so the two
         * flows' arguments cannot be mixed up.
         */
        override fun bundle(): Bundle {
            val args = Bundle()

            userName.let {
                args.putString(LOG_USER_KEY, it)
            }

            return args
        }
    }

    object FlowRootScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.rootFlowFragment
        }
    }

    /**
     * Packs up to four optional task fields. A null field is left out instead of being stored as
     * null. For a task with id "7", no name and a type id "3", the bundle holds only
     * TASK_ID_KEY="7" and TASK_ID_TYPE_KEY="3". A reader calling getString on a missing key gets
     * null.
     */
    data class DetailTaskFlowRootScreen(private val task: TaskInfo) : BundleScreen() {

        override fun getScreenId(): Int {
            return R.id.taskDescriptionFlowFragment
        }

        override fun bundle(): Bundle {
            val args = Bundle()

            task.id?.let {
                args.putString(TASK_ID_KEY, it)
            }
            task.name?.let {
                args.putString(TASK_NAME_KEY, it)
            }
            // taskClass is dereferenced directly, so only its id and name are treated as optional.
            // The taskClass object itself is not.
            task.taskClass.id?.let {
                args.putString(TASK_ID_TYPE_KEY, it)
            }
            task.taskClass.name?.let {
                args.putString(TASK_NAME_TYPE_KEY, it)
            }

            return args
        }

        companion object {
            const val TASK_ID_KEY = "DetailTaskFlowRootScreenTaskIdKey"
            const val TASK_NAME_KEY = "DetailTaskFlowRootScreenTaskNameKey"
            const val TASK_ID_TYPE_KEY = "DetailTaskFlowRootScreenTaskIdTypeKey"
            const val TASK_NAME_TYPE_KEY = "DetailTaskFlowRootScreenTaskNameTypeKey"
        }
    }

    object EditPointScreenRo : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.editPointRoFragment
        }
    }

    object EditPointScreenIo : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.editPointIoFragment
        }
    }

    /**
     * Unlike the other argument screens, pointId is public, so callers can read it back from the
     * screen instance. Because this is a data class, two instances with the same pointId are
     * equal.
     */
    data class EditPointFlowScreenIoFlow(val pointId: String) : BundleScreen() {

        companion object {
            const val POINT_UUID = "EditPointScreenIo_point_uuid"
        }

        override fun getScreenId(): Int {
            return R.id.editPointIoFlowFragment
        }
        override fun bundle(): Bundle {
            val args = Bundle()

            pointId.let {
                args.putString(POINT_UUID, it)
            }

            return args
        }
    }

    /**
     * The id is kept in a private property set when the object is created, and getScreenId simply
     * returns it.
     */
    object CardPointScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return screenId
        }

        private val screenId = R.id.pointCardFragment
    }

    object EditRoomCardScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return screenId
        }

        private val screenId = R.id.editRoomCardFragment
    }

    object CreatePointROScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.createPointFragmentRO
        }
    }

    object CreatePointIOScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.createPointFragmentIO
        }
    }

    object EditRoDataScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.editRoDataFragment
        }
    }

    object PointMeasureScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.pointMeasureFragment
        }
    }

    object PointStabScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.pointStabFragment
        }
    }

    object PointSamplingScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.pointSamplingFragment
        }
    }

    object EditCommonPointScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.editCommonPointPrefsFragment
        }
    }

    data class ExplicationDrawScreen(val explicationParams: ExplicationParams) :
        BundleScreen() {

        override fun getScreenId(): Int {
            return R.id.drawingFragment
        }

        /**
         * Width and height can arrive as either a String or a number. The stored type under each
         * key therefore varies, and a reader must check which type is present before reading it.
         */
        override fun bundle(): Bundle {
            val args = Bundle()

            // Anything that is not a String is stored as an Int
            when (val width: Any = explicationParams.explicationWidth) {
                is String -> {
                    args.putString(
                        EXPLICATION_WIDTH,
                        width
                    )
                }
                else -> {
                    // A value that is neither a String nor a Number fails the cast with
                    // ClassCastException. A number is truncated by toInt(), so 12.7 is stored as
                    // 12. A Long outside the Int range wraps around.
                    args.putInt(EXPLICATION_WIDTH, (width as Number).toInt())
                }
            }

            when (val height: Any = explicationParams.explicationHeight) {
                is String -> {
                    args.putString(
                        EXPLICATION_HEIGHT,
                        height
                    )
                }
                else -> {
                    // Handles height the same way as width, with the same cast and truncation
                    // rules.
                    args.putInt(EXPLICATION_HEIGHT, (height as Number).toInt())
                }
            }
            // The screenshot path is written only when it is present. Otherwise the key is absent
            // and getString returns null.
            explicationParams.screenShotFilePath?.let {
                args.putString(SCREEN_SHOT_FILE_PATH, it)
            }
            return args
        }

        companion object {
            const val EXPLICATION_WIDTH = "ExplicationWidthKey"
            const val EXPLICATION_HEIGHT = "ExplicationHeightKey"
            const val SCREEN_SHOT_FILE_PATH = "ScreenShotFilePath"
        }

    }

    /**
     * Copies seven optional room fields into the bundle, skipping each null one. For a room with
     * uuid "r1", number "101" and every other field null, the bundle holds just ROOM_ID_KEY and
     * ROOM_NUMBER_KEY.
     */
    data class DetailRoomFlowRootScreen(private val room: RoomInfo) : BundleScreen() {

        override fun getScreenId(): Int {
            return R.id.roomDescriptionFlowFragment
        }

        override fun bundle(): Bundle {
            val args = Bundle()
            room.uuid?.let {
                args.putString(ROOM_ID_KEY, it)
            }
            room.name?.let {
                args.putString(ROOM_NAME_KEY, it)
            }
            room.number?.let {
                args.putString(ROOM_NUMBER_KEY, it)
            }
            room.categoryName?.let {
                args.putString(ROOM_CATEGORY_KEY, it)
            }
            room.markId?.let {
                args.putString(ROOM_MARK_UUID_KEY, it)
            }
            room.taskId?.let {
                args.putString(ROOM_TASK_UUID_KEY, it)
            }
            room.buildingName?.let {
                args.putString(ROOM_BUILDING_NAME_KEY, it)
            }
            return args
        }

        /**
         * Every key starts with the class name, so these keys do not collide with the task
         * screen's keys if both sets end up in one bundle.
         */
        companion object {
            const val ROOM_ID_KEY = "DetailRoomFlowRootScreenRoomIdKey"
            const val ROOM_NAME_KEY = "DetailRoomFlowRootScreenRoomNameKey"
            const val ROOM_NUMBER_KEY = "DetailRoomFlowRootScreenRoomNumberKey"
            const val ROOM_CATEGORY_KEY = "DetailRoomFlowRootScreenRoomCategoryNameKey"
            const val ROOM_MARK_UUID_KEY = "DetailRoomFlowRootScreenRoomMarkIdKey"
            const val ROOM_TASK_UUID_KEY = "DetailRoomFlowRootScreenRoomTaskIdKey"
            const val ROOM_BUILDING_NAME_KEY = "DetailRoomFlowRootScreenRoomBuildingNameKey"
        }
    }

    /**
     * Destination for the room information cards. It takes no arguments.
     */
    object RoomCardsScreen : BundleScreen() {
        override fun getScreenId(): Int {
            return R.id.roomInformationCardsFragment
        }

    }

}
