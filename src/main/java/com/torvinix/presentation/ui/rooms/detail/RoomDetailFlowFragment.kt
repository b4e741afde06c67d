/*
 * Hosts a room's detail screens behind a nested nav host with bottom tabs. It also runs a toolbar
 * timer from a start time kept in prefs, and sets the toolbar title from presenter state. Button
 * presses in a settings popup go to the presenter through a relay. installModules reads the room
 * from the fragment arguments and binds it, together with room-wide services, into the fragment's
 * scope. The presenter is taken from that same scope, so it and its dependencies resolve against
 * those bindings.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.PreoTaskExecutingCheckerImpl
import com.torvinix.data.service.ShowPointsSettingConfigurationImpl
import com.torvinix.data.service.preview.ElementAndFragmentRepositoryImpl
import com.torvinix.data.service.preview.provider.IssueExecutionProvider
import com.torvinix.data.service.room.NotSavedChangesHolder
import com.torvinix.data.service.room.RoomFlowRepositoryImpl
import com.torvinix.data.service.room.SurveyDataProvider
import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.storage.database.PatternEntityMapper
import com.torvinix.data.storage.database.implementation.PatternEntityMapperImpl
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.FaultQualifier
import com.torvinix.data.toothpick.qualifier.MeasureChangesQualifier
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.timeFromSeconds
import com.torvinix.domain.entity.rooms.detail.RoomFlowViewState
import com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.repository.PreoTaskExecutingChecker
import com.torvinix.domain.repository.RoomFlowRepository
import com.torvinix.domain.repository.points.ElementAndFragmentRepository
import com.torvinix.domain.repository.points.ShowPointsSettingsConfiguration
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.bindNewsWithName
import com.torvinix.presentation.extension.getArgument
import com.torvinix.presentation.extension.setupLongText
import com.torvinix.presentation.extension.setupWithNavControllerReselectionDisabled
import com.torvinix.presentation.presention.rooms.description.flow.RoomFlowPresenter
import com.torvinix.presentation.presention.rooms.description.flow.RoomFlowView
import com.torvinix.presentation.ui.base.BackPressedHandler
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.ui.popup.TabletSettingsPopup
import com.torvinix.presentation.utils.BrightnessProvider
import com.torvinix.presentation.utils.FlashlightProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import toothpick.Scope
import toothpick.config.Module

/**
 * Acts as RoomFlowView for the presenter: the presenter consumes initialIntent and popupAction as
 * intents and pushes state back through render.
 */
class RoomDetailFlowFragment : MviBaseFlowFragment<RoomFlowView, RoomFlowPresenter>(), RoomFlowView {

    @Inject
    lateinit var brightnessProvider: BrightnessProvider

    @Inject
    lateinit var flashlightProvider: FlashlightProvider

    @Inject
    lateinit var wifiManager: WifiManager

    @Inject
    lateinit var prefs: AppPrefsProvider

    override fun getNavHostId() = R.id.roomDescriptionNavHostFragment

    // The tabs are switched, not stacked: back is the shown tab's, then it closes the room.
    override fun onBackPressed() = (shownScreen() as? BackPressedHandler)?.onBackPressed() == true
    override val layoutRes = R.layout.fragment_room_description_flow

    /**
     * A PublishRelay does not replay, so a press made while nothing is subscribed to popupAction
     * is dropped.
     */
    private val popupButtonRelay = PublishRelay.create<PopupButtonType>()

    /**
     * Built lazily on the first menu tap, when requireContext is valid; the false flag and the
     * empty second callback are passed as given.
     */
    private val popupMenu: TabletSettingsPopup by lazy {
        TabletSettingsPopup(
            requireContext(),
            wifiManager,
            flashlightProvider,
            brightnessProvider,
            false,
            { button -> popupButtonRelay.accept(button) },
            { }
        )
    }

    /**
     * Both supertypes offer initialIntent, so Kotlin needs the explicit super<RoomFlowView> choice
     * here.
     */
    override fun initialIntent() = super<RoomFlowView>.initialIntent()

    /**
     * hide() exposes only the Observable side. doAfterNext closes the task only after downstream
     * has received CLOSE_APP, so the presenter sees that press first.
     */
    override fun popupAction(): Observable<PopupButtonType> = popupButtonRelay.hide()
        .doAfterNext { if (it == PopupButtonType.CLOSE_APP) requireActivity().finishAndRemoveTask() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation and rewrites the start time, so a recreated view restarts
        // the count from zero.
        updateTimer()
        // The same menu button serves as the popup's anchor.
        requireView().findViewById<ImageView>(R.id.menuButton).setOnClickListener {
            popupMenu.showPopupWindow(requireView().findViewById<ImageView>(R.id.menuButton))
        }
    }

    override fun onDestroyView() {
        // Clears the stored start time before the base teardown.
        prefs.roomDetailTimer = 0L
        super.onDestroyView()
    }

    private fun updateTimer() {
        prefs.roomDetailTimer = System.currentTimeMillis()
        // Shows the seconds elapsed since the stored start time, refreshed every second
        Observable.interval(1, TimeUnit.SECONDS)
            .map { (System.currentTimeMillis() - prefs.roomDetailTimer) / 1000 }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
               requireView().findViewById<TextView>( R.id.toolbar_timer_tv).text = it.timeFromSeconds()
            }
            .bind()
    }

    override fun installModules(scope: Scope) {
        // The base bindings go in first; this module then adds the room-specific ones to the same
        // scope.
        super.installModules(scope)
        // Read once, so every injection of RoomInfo qualified with RoomInfoQualifier in this scope
        // gets this one object.
        val room = getRoom()
        scope.installModules(object : Module() {
            init {
                bind(RoomInfo::class.java)
                    .withName(RoomInfoQualifier::class.java)
                    .toInstance(room)
                // singleton() keeps a single instance per scope, so everything injected from this
                // scope shares the same provider, channel, repository and holders.
                bind(IssueExecutionProvider::class.java).singleton()
                bind(PointCreatingChannel::class.java).singleton()
                bind(RoomFlowRepository::class.java).to(RoomFlowRepositoryImpl::class.java).singleton()
                bind(SurveyDataProvider::class.java).singleton()
                // This binding has no singleton(), so each injection gets a new mapper.
                bind(PatternEntityMapper::class.java).to(PatternEntityMapperImpl::class.java)
                bind(NotSavedChangesHolder::class.java).singleton()
                bind(TaskContext::class.java).singleton()
                bind(PreoTaskExecutingChecker::class.java)
                    .to(PreoTaskExecutingCheckerImpl::class.java)
                    .singleton()
                bind(ShowPointsSettingsConfiguration::class.java)
                    .to(ShowPointsSettingConfigurationImpl::class.java)
                    .singleton()

                // A new relay is made each time the modules are installed. Injections qualified
                // with FaultQualifier in this scope share it, so MeasureInPoint values pushed by
                // one reach the others.
                bind(RelayWrapper::class.java)
                    .withName(FaultQualifier::class.java)
                    .toInstance(RelayWrapper(PublishRelay.create<PointMeasure.MeasureInPoint>()))

                bindNewsWithName<String>(MeasureChangesQualifier::class.java.name)
                bind(ElementAndFragmentRepository::class.java)
                    .to(ElementAndFragmentRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Both setups run again on every resume, and each looks up the bottom navigation view
        // anew.
        requireView().findViewById<BottomNavigationView>(R.id.room_description_flow_bottom_navigation)
            .setupLongText()
        // Ties the tabs to navController with reselection disabled.
        requireView().findViewById<BottomNavigationView>(R.id.room_description_flow_bottom_navigation)
            .setupWithNavControllerReselectionDisabled(navController)
    }

    /**
     * Taken from the scope filled by installModules, so the presenter's dependencies get the room
     * bindings above.
     */
    override fun createPresenter() = scope.getInstance(RoomFlowPresenter::class.java)

    override fun render(state: RoomFlowViewState) {
        // When issueExecution is empty, the title falls back to the app name.
        requireView().findViewById<TextView>(R.id.toolbar_title).text = if (state.issueExecution.notEmpty()) {
            state.issueExecution.name
        } else {
            getString(R.string.app_name)
        }
    }

    private fun getRoom(): RoomInfo {
        // A missing argument becomes "" for id, name, category, number and mark id. Only taskId
        // and buildingName can stay null.
        val id: String = arguments?.getArgument("DetailRoomFlowRootScreenRoomIdKey") ?: ""
        val name: String = arguments?.getArgument("DetailRoomFlowRootScreenRoomNameKey") ?: ""
        val category: String = arguments?.getArgument("DetailRoomFlowRootScreenRoomCategoryNameKey") ?: ""
        val number: String = arguments?.getArgument("DetailRoomFlowRootScreenRoomNumberKey") ?: ""
        val roomMarkId: String = arguments?.getArgument("DetailRoomFlowRootScreenRoomMarkIdKey") ?: ""
        val taskId: String? = arguments?.getArgument("DetailRoomFlowRootScreenRoomTaskIdKey")
        val buildingName: String? = arguments?.getArgument("DetailRoomFlowRootScreenRoomBuildingNameKey")

        // The constructor order (name, category, number, id, mark id) differs from the order the
        // values are read in.
        return RoomInfo(name, category, number, id, roomMarkId, taskId, buildingName)
    }

}
