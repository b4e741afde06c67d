/*
 * Shows the task detail flow: it rebuilds a TaskInfo from the fragment arguments and binds it into
 * the Toothpick scope under TaskInfoQualifier. The menu button opens a TabletSettingsPopup whose
 * button presses are pushed into popupButtonRelay. popupAction exposes those presses to the
 * LogOutPresenter, and a CLOSE_APP press also finishes the activity. The bottom navigation is
 * wired to the flow's nav controller on every resume.
 */
package com.torvinix.presentation.ui.tasks.detail

import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.toothpick.qualifier.TaskInfoQualifier
import com.torvinix.domain.entity.common.TaskClass
import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setupLongText
import com.torvinix.presentation.extension.setupWithNavControllerReselectionDisabled
import com.torvinix.presentation.presention.base.LogOutPresenter
import com.torvinix.presentation.presention.base.LogOutView
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.ui.popup.TabletSettingsPopup
import com.torvinix.presentation.utils.BrightnessProvider
import com.torvinix.presentation.utils.FlashlightProvider
import io.reactivex.Observable
import javax.inject.Inject
import toothpick.Scope
import toothpick.config.Module

class TaskDetailFlowFragment :
    MviBaseFlowFragment<LogOutView, LogOutPresenter>(),
    LogOutView {

    /**
     * Receives every popup button press through the popup's callback, and popupAction hands these
     * presses on to subscribers.
     */
    internal val popupButtonRelay: PublishRelay<PopupButtonType> = PublishRelay.create()

    /**
     * Lazy, so the popup is built on the first menu tap, after injection has set the lateinit
     * providers and wifiManager; touching it earlier would throw
     * UninitializedPropertyAccessException.
     */
    private val popupMenu: TabletSettingsPopup by lazy {
        TabletSettingsPopup(
            requireContext(),
            wifiManager,
            flashlightProvider,
            brightnessProvider,
            false,
            { popupButtonRelay.accept(it) },
            {})
    }

    @Inject
    lateinit var brightnessProvider: BrightnessProvider

    @Inject
    lateinit var flashlightProvider: FlashlightProvider

    @Inject
    lateinit var wifiManager: WifiManager

    /**
     * doAfterNext lets the CLOSE_APP item reach the subscriber before the activity is finished and
     * removed from recents, and nothing happens unless something subscribes.
     */
    override fun popupAction(): Observable<PopupButtonType> =
        popupButtonRelay.hide().doAfterNext {
            if (it == PopupButtonType.CLOSE_APP) requireActivity().finishAndRemoveTask()
        }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // The popup is anchored to the same menu button that was tapped.
        requireView().findViewById<ImageView>(R.id.menuButton).setOnClickListener {
            popupMenu.showPopupWindow(requireView().findViewById<ImageView>(R.id.menuButton))
        }
    }

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        // The task is built once and bound with toInstance, so every qualified TaskInfo injected
        // from this scope is the same object.
        val task = getTask()
        scope.installModules(
            object : Module() {
                init {
                    bind(TaskInfo::class.java)
                        .withName(TaskInfoQualifier::class.java)
                        .toInstance(task)
                }
            }
        )
    }

    private fun getTask(): TaskInfo {
        // Missing arguments or keys fall back to empty strings instead of failing, so with no
        // arguments the result is TaskInfo("", "", TaskClass("", "")).
        val id = arguments?.getString("DetailTaskFlowRootScreenTaskIdKey") ?: ""
        val name = arguments?.getString("DetailTaskFlowRootScreenTaskNameKey") ?: ""
        val typeId = arguments?.getString("DetailTaskFlowRootScreenTaskIdTypeKey") ?: ""
        val typeName = arguments?.getString("DetailTaskFlowRootScreenTaskNameTypeKey") ?: ""
        val type = TaskClass(typeId, typeName)
        return TaskInfo(id, name, type)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the long-text setup and nav wiring are applied again each
        // time the fragment returns to the foreground.
        requireView().findViewById<BottomNavigationView>(R.id.task_description_flow_bottom_navigation).setupLongText()
        requireView().findViewById<BottomNavigationView>(R.id.task_description_flow_bottom_navigation).setupWithNavControllerReselectionDisabled(navController)
    }

    override fun getNavHostId(): Int = R.id.taskDescriptionNavHostFragment

    override fun createPresenter(): LogOutPresenter {
        return scope.getInstance(LogOutPresenter::class.java)
    }

    override val layoutRes: Int get() {
        return R.layout.fragment_task_description_flow
    }
}
