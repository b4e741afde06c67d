/*
 * Shows a room plan model in a CCE GL view with map-style navigation and draws measurement points
 * over it. The user can pick, create and move points, and each action reaches the MVI presenter
 * through relays. render applies the state in order: exit, edit mode, deletion, dialogs, lazy GL
 * view creation, panel layout, point rebuild with room focus, recoloring, selection, moved points
 * and reloads. listUuidByHandles ties each fake point id to its primitive handle and is replaced
 * on every re-add or recolor. All point and ruler sizes come from the stored plan point size
 * through withScale. A pencil action saves a screenshot to a cache file for drawing.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.itemSelections
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.dorvono.cce.graphics.control.CCENavigationTouchListener
import com.dorvono.cce.graphics.control.NavigationOnTouchListenerMap
import com.dorvono.cce.model.CCEVector3
import com.dorvono.cce.model.Ruler
import com.dorvono.cce.model.RulerConfig
import com.torvinix.data.service.preview.ExplicationRepositoryImpl
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.room3d.RoomExplicationViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.removeById
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.domain.event.PointCreatingChannel
import com.torvinix.domain.repository.ExplicationRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doNothing
import com.torvinix.presentation.extension.doubleBack
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.rooms.explication.RoomExplicationPresenter
import com.torvinix.presentation.presention.rooms.explication.RoomExplicationView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.toothpick.module.PointEditPanelModule
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.ui.rooms.detail.cce.drawer.CCENativeDrawer
import com.torvinix.presentation.utils.ColorUtils
import com.torvinix.presentation.utils.PointSpinnerAdapter
import com.torvinix.presentation.utils.cce.ControlsListenerAdapter
import com.torvinix.presentation.utils.cce.UuidByHandle
import com.torvinix.presentation.utils.cce.removeSelectPicking
import com.torvinix.presentation.view.PointsSizePanel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_room_explication.*
import timber.log.Timber
import toothpick.Scope
import toothpick.config.Module

private const val EXPLICATION_LEFT_GUIDELINE_CLOSE: Float = 0f

private const val Z_MODIFICATOR: Float = 300f

private const val EXPLICATION_LEFT_GUIDELINE_OPEN: Float = 0.15f

private const val EXPLICATION_RIGHT_GUIDELINE_CLOSE: Float = 0.85f

private const val EXPLICATION_RIGHT_GUIDELINE_OPEN: Float = 1f

private const val POINTS_GUIDELINE_CLOSE: Float = 0f

private const val POINTS_GUIDELINE_OPEN: Float = 0.3f

private const val SCALE_POINTS: Float = 0.6f

class RoomExplicationFragment : MviBaseFlowFragment<RoomExplicationView, RoomExplicationPresenter>(),
        RoomExplicationView {

    companion object {
        const val CLOSE_DIALOG_TAG = "close dialog tag"
    }

    @Inject
    lateinit var systemMessage: SystemMessage

    @Inject
    lateinit var appPrefsProvider: AppPrefsProvider

    private var leftPanelOpen = false
    /**
     * True while a point is edited or being created. Picks then only send a toast intent, and no
     * point stays highlighted.
     */
    private var hasPointInEditMode: Boolean = false
    /**
     * Point placed by a tap but not yet part of the loaded list. addPoints redraws it after a
     * rebuild, a moved point replaces it, and a reload state clears it.
     */
    private var createdPoint: CreatedPoint? = null
    /**
     * Built on first use, so it requires an attached context. Both pick callbacks go to
     * pickingListener. The coordinate callback creates a point with x, y and z truncated to Int.
     */
    private val navigation: CCENavigationTouchListener by lazy {
        NavigationOnTouchListenerMap(
                requireContext(),
                ::pickingListener,
                ::pickingListener,
                { x, y, z -> createPoint(x.toInt(), y.toInt(), z.toInt()) }
        )
    }

    /**
     * Fake points last added. removePoint shrinks this list, and picking and color restoring
     * search it.
     */
    private var currentPoints = emptyList<FakePoint>()
    private val closeAndChangePreoStatusRelay: PublishRelay<Boolean> = PublishRelay.create()
    private val closeConfirmationRelay = PublishRelay.create<Boolean>()
    /**
     * Loading flag from the drawer. As a PublishRelay it reaches only the subscribers present at
     * that moment.
     */
    private val notificationLoadGL = PublishRelay.create<Boolean>()
    /**
     * Last point radius sent, replayed to new subscribers.
     */
    private val pointsLoadNotifier = BehaviorRelay.create<Float>()
    /**
     * Chosen real point uuid, with an empty string meaning none. Its current value is compared in
     * selectPoint.
     */
    private val pointsChosenNotifier = BehaviorRelay.create<String>()
    /**
     * Carries the screenshot's size and file path for opening the drawing screen.
     */
    private val notifyFlowToOpenDraw = PublishRelay.create<ExplicationParams>()
    private val newPointCoordinatesRelay = PublishRelay.create<CreatedPoint>()
    private val pointsSetRelay = PublishRelay.create<Unit>()
    private val toastNotifier = PublishRelay.create<Unit>()
    /**
     * Reports whether any room element has been found in the model.
     */
    private val hasLinkRelay = PublishRelay.create<Boolean>()
    private val pointsSizeChangedRelay = PublishRelay.create<Unit>()
    private val pointSizePanelOpenedNotifier = BehaviorRelay.create<Unit>()
    /**
     * Kind of point a tap creates. Only IO and RO draw a primitive; any other value draws nothing.
     */
    private var creationMode: PointCreatingChannel.NewPoint = PointCreatingChannel.NewPoint.Close
    /**
     * Last deletion id handled, so a state repeating the same lastDeletedPointId removes nothing
     * twice.
     */
    private var previousDeletedPoint = "0"
    private var viewDestroyed = false
    private lateinit var drawer: CCENativeDrawer
    private lateinit var pointsSpinnerAdapter: PointSpinnerAdapter
    private var measures: Set<String> = setOf()
    /**
     * CCE uuids of the room elements from the last rebuild. The max scale button focuses the
     * camera on them.
     */
    private var currentRoomHandles: List<String> = emptyList()
    private var glview: CCEView? = null
    /**
     * Plan point size from prefs or the size panel. withScale divides it by the primitive normal
     * size.
     */
    private var currentPointSize = 0F


    // CCE handle -> fake point uuid
    private val listUuidByHandles = mutableListOf<UuidByHandle>()
    /**
     * Fake points recolored for having measured real points, each with the handle that recolor
     * returned.
     */
    private val recoloredUuidByHandle = mutableListOf<UuidByHandle>()
    /**
     * Fake point highlighted by a multi-point pick. colorFromFakePoint paints it black.
     */
    private var currentRecoloredFakePointUuid: String? = null

    override fun closeAndChangePreoStatusIntent(): Observable<Boolean> =
            closeAndChangePreoStatusRelay.hide()

    override fun createPresenter(): RoomExplicationPresenter =
            scope.getInstance(RoomExplicationPresenter::class.java)

    override val layoutRes: Int = R.layout.fragment_room_explication

    override fun getNavHostId(): Int = R.id.pointPanelNavHostFragmentExplication

    override fun showProgressInit3d(): Observable<Boolean> =
            notificationLoadGL.hide()

    override fun loadPoints(): Observable<Float> =
            pointsLoadNotifier.hide()

    override fun pointChosen(): Observable<String> =
            pointsChosenNotifier.hide()

    override fun flowNotified(): Observable<ExplicationParams> =
            notifyFlowToOpenDraw.hide()

    override fun newPointCoordinates(): Observable<CreatedPoint> = newPointCoordinatesRelay.hide()

    override fun pointsPlaced(): Observable<Unit> = pointsSetRelay.hide()

    override fun toastCannotPickIntent(): Observable<Unit> = toastNotifier.hide()

    override fun hasLinkForExplicationIntent(): Observable<Boolean> = hasLinkRelay.hide()

    override fun pointsSizeChangedIntent(): Observable<Unit> = pointsSizeChangedRelay.hide()

    override fun pointSizePanelOpenedIntent(): Observable<Unit> = pointSizePanelOpenedNotifier.hide()

    /**
     * Turns creating mode off so the next tap picks instead of creating. It gives the point a
     * random uuid, sends its coordinates to the presenter, and draws it at once.
     */
    internal fun createPoint(x: Int,
                             y: Int,
                             z: Int) {
        navigation.creatingMode = false
        val uuid = UUID.randomUUID().toString()
        createdPoint = CreatedPoint(x, y, z, uuid)
        createdPoint?.let {
            newPointCoordinatesRelay.accept(it)
            placePoint(it)
        }
    }

    /**
     * Only IO and RO modes draw the new point, as a diamond or a sphere respectively.
     */
    private fun placePoint(point: CreatedPoint) = when (creationMode) {
        PointCreatingChannel.NewPoint.IO -> placePoint(point, MeasureType.Figure.DIAMOND)
        PointCreatingChannel.NewPoint.RO -> placePoint(point, MeasureType.Figure.SPHERE)
        else -> doNothing()
    }

    /**
     * Draws an unsaved point using its own uuid as the primitive uuid. x and y are divided by 1000
     * and z is 300 plus the primitive normal size. A diamond gets 1.57 as its second rotation
     * component. The primitive uses the current uniform scale and the loginErrorField color. It is
     * not added to listUuidByHandles.
     */
    private fun placePoint(point: CreatedPoint, figure: MeasureType.Figure) {
        val newPointHandle = point.uuid
        val x = point.x.div(1000F)
        val y = point.y.div(1000F)
        val z = 300F + (glview?.primitiveNormalSize() ?: 2f)
        val pointLocation = CCEVector3(x, y, z)
        val newPointShape = shape(figure)
        val newPointRotations = if (figure == MeasureType.Figure.DIAMOND) {
            CCEVector3(0F, 1.57F, 0F)
        } else {
            CCEVector3()
        }
        val newPointScale = scaleConsideringShape(figure)
        val newPointColor = ColorUtils.toCceColor(ContextCompat.getColor(requireContext(), R.color.loginErrorField))
        val newPointHandleInfo = CCEView.PrimitiveInfo(newPointHandle,
                newPointShape,
                pointLocation,
                newPointRotations,
                newPointScale,
                newPointColor)
        glview?.addPrimitive(newPointHandleInfo)
    }

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        // Adds the point edit panel bindings and binds ExplicationRepository to
        // ExplicationRepositoryImpl as a singleton in this scope.
        scope.installModules(
                PointEditPanelModule(),
                object : Module() {
                    init {
                        bind(ExplicationRepository::class.java).to(ExplicationRepositoryImpl::class.java).singleton()
                    }
                }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the plan point size, not the 3D one, before any scale is computed.
        currentPointSize = appPrefsProvider.getRoomPlanPointsCurrentSize()
        // Returning true consumes every touch on the controls container.
        controllerContainerExplication.setOnTouchListener { _, _ -> true }
        // The center and explication buttons are hidden here, and the zoom bar is switched to
        // logarithmic mode.
        zoomBarExplication.hideCenterButton()
        zoomBarExplication.hideExplicationButton()
        zoomBarExplication.logarithmic = true
        collapseContainer.setOnClickListener { hideOrOpenLeftPanel() }
        // Closing the size panel hides it and its collapse button without saving a size.
        collapsePointsSizeBtn.setOnClickListener {
            pointsSizePanelExplication.visibility = View.GONE
            collapsePointsSizeBtn.visibility = View.GONE
        }
    }

    override fun render(state: RoomExplicationViewState) {
        // An exit state pops back and skips the rest of render.
        if (state.shouldExit) {
            doubleBack()
            return
        }
        // Creation mode counts as editing: the highlight is restored, the spinner hidden, and
        // picking only sends a toast intent.
        hasPointInEditMode = state.editingPoint != null || state.inCreateMode
        if (hasPointInEditMode) {
            returnStandardToLastRecolored()
            spinnerChoseRealPoint.visible = false
        }
        // Called on every render. removePoint ignores null and the id it handled last.
        removePoint(state.lastDeletedPointId)
        systemMessage.showProgress(state.showLoading)
        // creationMode keeps its last value after the state leaves creation mode, while
        // navigation's creatingMode follows the state on every render.
        if (state.inCreationMode) {
            creationMode = state.creatingMode
        }
        navigation.creatingMode = state.inCreationMode
        if (state.showClosePreoTaskDialog) {
            renderClosePreoConfirmationDialog()
        }
        if (state.showConfirmationDialog) {
            renderConfirmationDialog(state.currentIssueName)
        }
        // Builds the GL view on request, and again after the view was recreated.
        if (state.shouldInitializeCCE || viewDestroyed) {
            viewDestroyed = false
            initializeCCE(state.pathToFileJson)
        }
        // Without points, the collapse button shows only when a plan exists, and the panel closes
        // when there is none. With points but no plan, the panel is forced open and cannot be
        // collapsed.
        if (!state.hasPoints) {
            no_explication_tv.text = this.getString(R.string.no_explication_model_and_points_placeholder)
            collapseContainer.visible = state.hasExplication
            if (!state.hasExplication) {
                hideLeftPanel()
            }
        } else {
            no_explication_tv.text = this.getString(R.string.no_explication_model_placeholder)
            collapseContainer.visible = true
            if (!state.hasExplication) {
                openLeftPanel()
                collapseContainer.visible = false
            }
        }
        measures = state.measures.toSet()
        if (::pointsSpinnerAdapter.isInitialized) {
            pointsSpinnerAdapter.setMeasures(measures)
        }
        // The rebuild waits for both the plan and the points. Old primitives are removed and new
        // ones added only for a non-empty list. Then the camera focuses on the room, the seek bar
        // is resized, and the spinner is refilled from the first fake point whose real points are
        // all already in the adapter.
        if (state.explicationLoaded && state.pointsLoaded && state.shouldResetPoints) {
            pointsSetRelay.accept(Unit)
            removeAllPoints()
            if (state.pointsList.isNotEmpty()) {
                addPoints(state.pointsList)
            }
            selectRoom(state)
            setupSeekBar()
            state.pointsList.firstOrNull { bigPoint ->
                bigPoint.realList.all { realSmallPoint ->
                    pointsSpinnerAdapter.currentItems.contains(realSmallPoint)
                }
            }?.also { setRealPointListWithHint(it.realList) }
        }
        // Runs on every render, so colors follow measure changes between rebuilds.
        recolorPoints(state.pointsList, state.measures)
        // An id of -1 counts as no selection, which clears the GL selection with handle 0.
        if (state.selectedPointId.isNotEmpty() &&
                state.selectedPointId != "-1") {
            selectPoint(state)
        }else{
            glview?.selectElementByHandle(0)
        }
        // A moved point replaces the pending created point only when one exists. Its primitive is
        // moved either way.
        state.movePoint?.also {
            if (createdPoint != null) {
                createdPoint = it
            }
            updateCoordinates(it)
        }
        // A reload drops the pending point and restarts the GL view: it pauses now and resumes in
        // a message posted 1 ms later.
        if (state.shouldReload) {
            createdPoint = null
            glview?.onPause()
            Handler(Looper.getMainLooper()).postDelayed({
                glview?.onResume()
            }, 1)
        }
        if (state.showElement.isNotEmpty()) {
            renderElement(state.showElement)
        }
    }

    /**
     * Removes every known primitive. The entries stay until addPoints replaces them.
     */
    private fun removeAllPoints() {
        listUuidByHandles.mapNotNull { it.handle }.forEach { glview?.removePrimitive(it) }
    }

    /**
     * Finds the fake point holding the deleted real id and removes its primitive. Then removeById
     * drops that id from currentPoints. The handle entry in listUuidByHandles is kept. An id
     * matching no fake point is only remembered as handled.
     */
    private fun removePoint(pointId: String?) {
        if (pointId == previousDeletedPoint || pointId == null) return
        previousDeletedPoint = pointId
        val deletedPoint = currentPoints.firstOrNull { it.realList.map { smallPoint -> smallPoint.uuid }.contains(pointId) }
        deletedPoint?.also {
            val deletedPointHandle = listUuidByHandles.firstOrNull {
                it.uuid == deletedPoint.id
            }
            deletedPointHandle?.handle?.also { glview?.removePrimitive(it) }
            currentPoints = currentPoints.removeById(pointId)
        }
    }

    /**
     * Orders real points unperformed first. Within each group, those in the issue context come
     * first, because the second sort is stable. For example, (performed, in issue), (unperformed,
     * not in issue), (unperformed, in issue) becomes unperformed in issue, unperformed not in
     * issue, performed in issue. The hint with an empty uuid goes first.
     */
    private fun setRealPointListWithHint(list: List<PointWithCoordinates>) {
        val newList: MutableList<SpinnerItem> = list
                .sortedByDescending { it.inIssueContext }
                .sortedBy { it.pointPerformed }.toMutableList()
        newList.add(0, object : SpinnerItem {
            override val uuid: String = ""
            override val name = getString(R.string.spinnerPointsTitle)
        })
        pointsSpinnerAdapter.setMeasures(measures)
        pointsSpinnerAdapter.replace(newList)
    }

    /**
     * Moves a point's primitive to new coordinates. The real point's own primitive moves if it has
     * one. Otherwise the fake point holding it moves, when that handle is known and positive. x
     * and y are passed undivided. z is the placing height times 1000: with normal size 2, (300 +
     * 2) × 1000 = 302000.
     */
    private fun updateCoordinates(point: CreatedPoint) {
        val fakePointUUID =
                currentPoints.firstOrNull { fakePoint ->
                    fakePoint.realList
                            .map { it.uuid }
                            .contains(point.uuid)
                }?.id ?: ""
        val fakeHandleInfo = listUuidByHandles.firstOrNull {
            it.uuid == fakePointUUID
        }
        val fakePointHandle: Int? = fakeHandleInfo?.handle
        glview?.also { glview ->
            val realPointHandle = glview.objectHandleByUUID(point.uuid)
            val z = (300F + (glview.primitiveNormalSize() ?: 2f)) * 1000
            if (realPointHandle > 0) glview.movePrimitive(realPointHandle,
                    point.x.toFloat(),
                    point.y.toFloat(),
                    z)
            if (fakePointHandle != null && fakePointHandle > 0 && realPointHandle <= 0) glview.movePrimitive(fakePointHandle,
                    point.x.toFloat(),
                    point.y.toFloat(),
                    z)
        }
    }

    /**
     * Stays true until the first room element is found. After that, removeSelectPicking is no
     * longer called and hasLinkRelay reports true.
     */
    private var firstTime = true

    /**
     * Focuses the camera on each room element found in the model. removeSelectPicking runs only on
     * the first handle found during this fragment's life. Afterwards it reports whether any
     * element has ever been found and copies the zoom to the bar.
     */
    private fun selectRoom(state: RoomExplicationViewState) {
        // Element ids become CCE object uuids: zero-padded hex plus a fixed suffix, upper case
        currentRoomHandles = state.zoomRoomElementId.map { (it.toString(16).padStart(8, '0') + "-0000-0000").uppercase(Locale.ROOT) }
        for (uuid in currentRoomHandles) {
            val handle: Int? = glview?.objectHandleByUUID(uuid)
            if ((handle ?: 0) > 0) {
                if (firstTime) {
                    glview?.let {
                        it.removeSelectPicking(handle)?.subscribe()?.let { disposable -> bind(disposable) }
                    }
                }
                firstTime = false
                glview?.focusedCameraOnObject(handle ?: 0)
            }
        }
        hasLinkRelay.accept(!firstTime)
        val currentZoomPercent = (glview?.currentZoomPercent() ?: 0F) * 100
        zoomBarExplication.setScale(currentZoomPercent.toInt())
    }

    /**
     * Builds the GL view and wires its listeners once, while glview is null. An empty path shows
     * the error placeholder instead.
     */
    private fun initializeCCE(pathFile: String) {
        if (pathFile.isNotEmpty()) {
            if (glview == null) {
                createCceView(pathFile)
                setButtonListeners()
                listenSceneResets()
                listenDrawViewIntentions()
                listenPointSizeClicks()
                setZoomListener()
            }
        } else setErrorHolderView()
    }

    /**
     * Makes the seek bar container as wide as its current height and requests a new layout.
     */
    private fun setupSeekBar() {
        seekBarContainer.apply {
            layoutParams.width = seekBarContainer.height
            requestLayout()
        }
    }

    /**
     * Wires the plan size panel. Close hides the panel and its collapse button. A saved size is
     * re-read from prefs and the points reloaded. Temporary changes after setup wait for one
     * second of quiet, then show progress and, 300 ms later, store the size and notify the
     * presenter.
     */
    private fun setupRangeBar() {
        bind(pointsSizePanelExplication.getActions()
                .ofType(PointsSizePanel.PointsSizeAction.Close::class.java)
                .subscribe {
                    pointsSizePanelExplication.visibility = View.INVISIBLE
                    collapsePointsSizeBtn.visibility = View.GONE
                })
        // Lives only across the setupRangeBar call, so a size emitted during setup just updates
        // currentPointSize.
        val subscribeSizeChanges = pointsSizePanelExplication.getActions()
                .ofType(PointsSizePanel.PointsSizeAction.SizeTemporaryChanged::class.java)
                .subscribe {
                    currentPointSize = it.size
                }
        bind(pointsSizePanelExplication.getActions()
                .ofType(PointsSizePanel.PointsSizeAction.NewSizeSaved::class.java)
                .subscribe {
                    currentPointSize = appPrefsProvider.getRoomPlanPointsCurrentSize()
                    reloadPoints()
                    collapsePointsSizeBtn.visibility = View.GONE
                })
        // The panel works relative to the primitive normal size, or 2 when there is no GL view.
        pointsSizePanelExplication.setupRangeBar(glview?.primitiveNormalSize() ?: 2F, PointsSizePanel.Mode.ROOM_PLAN, appPrefsProvider)
        subscribeSizeChanges.dispose()
        bind(pointsSizePanelExplication.getActions()
                .ofType(PointsSizePanel.PointsSizeAction.SizeTemporaryChanged::class.java)
                .uiDebounce(1000, TimeUnit.MILLISECONDS)
                .subscribe {
                    systemMessage.showProgress(true)
                    Handler(Looper.getMainLooper()).postDelayed({
                        currentPointSize = it.size
                        pointsSizeChangedRelay.accept(Unit)
                    }, 300)
                })
    }

    private fun setErrorHolderView() {
        group.visible = true
        controllerContainerExplication.visible = false
    }

    /**
     * Creates the drawer and the CCE view. Loading start shows progress, every flag goes to the
     * presenter, and loading end runs onExplicationLoaded. The view is added at child index -1,
     * which appends it to the container.
     */
    private fun createCceView(pathFile: String) {
        drawer = CCENativeDrawer(pathFile)
        drawer.progressListener { isLoading ->
            if (isLoading) {
                systemMessage.showProgress(true)
            }
            notificationLoadGL.accept(isLoading)
            if (!isLoading) {
                onExplicationLoaded()
            }
        }
        glview = CCEView(drawer, requireContext())
        glview?.setListener(navigation)
        modelContainerExplication.addView(glview, -1)
    }

    /**
     * The ruler pipe radius is the point scale times the normal size, which equals
     * currentPointSize. Size 3 gives radius 3 and a z offset of 20 × 3 = 60.
     */
    private fun configRulers() {
        val primitiveNS = glview?.primitiveNormalSize() ?: 2F
        val radiusPipe = withScale { scale -> scale * primitiveNS }
        glview?.configRulers(RulerConfig(radiusPipe, rulerOffset = CCEVector3(0F, 0F, 20 * radiusPipe)))
    }

    /**
     * Runs whenever the drawer reports that loading finished. Hiding the background container
     * reveals the plan.
     */
    private fun onExplicationLoaded() {
        reloadPoints()
        setupRangeBar()
        backgroundContainerExplication?.visible = false
    }

    /**
     * Reconfigures the rulers and sends the point radius. Used after loading and after a size is
     * saved.
     */
    private fun reloadPoints() {
        configRulers()
        startPointsLoading()
    }

    /**
     * The radius sent is the scale times the normal size, which again equals currentPointSize.
     */
    private fun startPointsLoading() {
        val primitiveNS = glview?.primitiveNormalSize() ?: 2F
        val minRadius = withScale { scale -> scale * primitiveNS }
        pointsLoadNotifier.accept(minRadius)
    }

    /**
     * Chooses a color by priority. The highlighted point is black, any measured real point gives
     * measure_changes, and a point outside the issue context with a performed real point is
     * magenta. Otherwise the in-issue real points decide. A single one gives magenta if performed,
     * else the issue color. Several give the issue color if any is unperformed, else magenta. With
     * none, CROSS and STAR get the dark color and other figures the default.
     */
    private fun colorFromFakePoint(point: FakePoint): Int {
        return when {
            point.id == currentRecoloredFakePointUuid -> R.color.black
            point.realList.any { measures.contains(it.uuid) } -> R.color.measure_changes
            !point.inIssueContext && point.realList.any { it.pointPerformed } -> R.color.magenta
            else -> point.realList.filter { it.inIssueContext }.let { inIssue ->
                when {
                    inIssue.size == 1 -> inIssue.first().let { singlePoint ->
                        when {
                            singlePoint.pointPerformed -> R.color.magenta
                            else -> R.color.point_in_issue_execution_color
                        }
                    }
                    inIssue.size > 1 && inIssue.any { !it.pointPerformed } -> R.color.point_in_issue_execution_color
                    inIssue.size > 1 && inIssue.all { it.pointPerformed } -> R.color.magenta
                    point.figure == MeasureType.Figure.CROSS -> R.color.point_color_dark
                    point.figure == MeasureType.Figure.STAR -> R.color.point_color_dark
                    else -> R.color.point_color
                }
            }
        }
    }

    /**
     * Redraws a pending created point first. Then it adds all fake points as one array and reads
     * their handles back by uuid. Clearing recoloredUuidByHandle makes recolorPoints redo measure
     * colors for the new handles.
     */
    private fun addPoints(points: List<FakePoint>) {
        createdPoint?.also {
            placePoint(it)
        }
        currentPoints = points
        val primitives = points.map { toPrimitive(it) }
        glview?.addPrimitivesArray(primitives)
        val handlePrimitive = primitives.map {
            UuidByHandle(
                    glview?.objectHandleByUUID(it.uuid),
                    it.uuid)
        }
        listUuidByHandles.clear()
        recoloredUuidByHandle.clear()
        listUuidByHandles.addAll(handlePrimitive)
    }

    /**
     * Recolors a fake point once when it gains a measured real uuid, and once more when it loses
     * it. Each recolor yields a new handle, so the handle entry is replaced both times.
     */
    private fun recolorPoints(points: List<FakePoint>, measures: Set<String>) {
        points.forEach { point ->
            val uuidToAdd = point.realList.map { it.uuid }.any { measures.contains(it) }
            val needToUndoRecolor = recoloredUuidByHandle.any { it.uuid == point.id }
            if (uuidToAdd && !needToUndoRecolor) {
                val handle = recolorToNonStandard(point, setRecoloredPoint = false)
                recoloredUuidByHandle.add(UuidByHandle(handle, point.id))
            } else if (!uuidToAdd && needToUndoRecolor) {
                val handle = glview?.recolorPrimitive(toPrimitive(point), ColorUtils.toCceColor(this.getColor(colorFromFakePoint(point))))
                listUuidByHandles.removeIf { it.uuid == point.id }
                listUuidByHandles.add(UuidByHandle(handle, point.id))
                recoloredUuidByHandle.removeIf { it.uuid == point.id }
            }
        }
    }

    /**
     * Places x and y divided by 1000 and z at 300, raised by the normal size when the first real
     * point was created on the device. Diamonds get 1.57 as the second rotation component. Expects
     * a non-empty real list, because first() throws on an empty one.
     */
    private fun toPrimitive(point: FakePoint): CCEView.PrimitiveInfo {
        val zCoordinate =
                300F + if (point.realList.first().createdOnDevice)
                    glview?.primitiveNormalSize() ?: 2f
                else 0F
        return CCEView.PrimitiveInfo(
                point.id,
                shape(point.figure),
                CCEVector3(
                        point.x.div(1000F),
                        point.y.div(1000F),
                        zCoordinate
                ),
                if (point.figure == MeasureType.Figure.DIAMOND) CCEVector3(0F, 1.57F, 0F)
                else CCEVector3(),
                scaleConsideringShape(point.figure),
                ColorUtils.toCceColor(this.getColor(colorFromFakePoint(point)))
        )

    }

    /**
     * Every figure gets the same uniform scale from withScale.
     */
    private fun scaleConsideringShape(figure: MeasureType.Figure): CCEVector3 {
        return withScale { scale -> CCEVector3(scale, scale, scale) }
    }

    /**
     * Maps each figure to a CCE shape. CROSS is drawn as CubicStar.
     */
    private fun shape(figure: MeasureType.Figure): CCEView.Shape {
        return when (figure) {
            MeasureType.Figure.SPHERE -> CCEView.Shape.Sphere
            MeasureType.Figure.TETRAHEDRON -> CCEView.Shape.Tetrahedron
            MeasureType.Figure.OCTAHEDRON -> CCEView.Shape.Octahedron
            MeasureType.Figure.STAR -> CCEView.Shape.Star
            MeasureType.Figure.CROSS -> CCEView.Shape.CubicStar
            MeasureType.Figure.DIAMOND -> CCEView.Shape.Diamond
        }
    }

    /**
     * A pencil click prepares the view for a screenshot and waits until it is ready. It then
     * writes the bytes to a randomly named file in the cache directory and sends the view size and
     * file path. Without a shot or a view, nothing is sent.
     */
    private fun listenDrawViewIntentions() {
        bind(
                zoomBarExplication.eventPencilClick()
                        .doOnNext { glview?.prepareForScreenShot() }
                        .flatMap { timerForScreenShot() }
                        .subscribe({
                            val shot = glview?.screenShot()
                            val view = glview
                            if (shot != null && view != null) {
                                val path = requireContext().cacheDir.absolutePath + File.separator + UUID.randomUUID()
                                val file = File(path)
                                file.writeBytes(shot)
                                notifyFlowToOpenDraw.accept(ExplicationParams(view.width,
                                        view.height,
                                        file.absolutePath))
                            }
                        }, { Timber.e(it) }))
    }

    /**
     * Opens the size panel only when it is hidden, so repeated clicks send one opened intent.
     */
    private fun listenPointSizeClicks() {
        bind(
                zoomBarExplication.eventPointSizeClick()
                        .subscribe({
                            if (pointsSizePanelExplication.visibility != View.VISIBLE) {
                                pointsSizePanelExplication.visibility = View.VISIBLE
                                collapsePointsSizeBtn.visibility = View.VISIBLE
                                pointSizePanelOpenedNotifier.accept(Unit)
                            }
                        }, { Timber.e(it) })
        )
    }

    /**
     * Polls every 10 ms on the main thread and completes after the first tick where the view
     * reports ready. Without a GL view, the filter never passes.
     */
    private fun timerForScreenShot(): Observable<Long> {
        return Observable.interval(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter { glview?.readyForScreenShot ?: false }
                .take(1)
    }

    /**
     * Focuses the camera on every room element found, or resets the scene when none is found. Then
     * it copies the zoom to the bar, so 0.42 becomes 42.
     */
    private fun listenSceneResets() {
        bind(zoomBarExplication.eventMaxScale()
                .subscribe({
                    var isRoomFound = false
                    for (uuid in currentRoomHandles) {
                        val handle = glview?.objectHandleByUUID(uuid)
                        if (handle != null && handle > 0) {
                            Timber.e("$handle")
                            glview?.focusedCameraOnObject(handle)
                            isRoomFound = true
                        }
                    }
                    if (!isRoomFound) {
                        glview?.resetScene()
                    }
                    val currentZoomPercent = (glview?.currentZoomPercent() ?: 0F) * 100
                    zoomBarExplication.setScale(currentZoomPercent.toInt())
                }, { Timber.e(it) }))
    }

    /**
     * Restores any highlight, then finds the fake point holding the selected real id and its
     * handle entry. It selects that handle only when the view's current handle differs, and puts
     * the rulers on it. Missing entries fall back to handle 0.
     */
    private fun selectPoint(state: RoomExplicationViewState) {
        returnStandardToLastRecolored()
        val uuidPoint = state.pointsList
                .firstOrNull { fake -> fake.realList.any { it.uuid == state.selectedPointId } }?.id ?: ""
        val select = listUuidByHandles.firstOrNull {
            it.uuid == uuidPoint
        }
        // When the selected id differs from the last choice sent from this view, the spinner is
        // hidden.
        if (pointsChosenNotifier.value != state.selectedPointId) {
            view?.findViewById<Spinner>(R.id.spinnerChoseRealPoint)?.visible = false
        }
        glview?.also { glview ->
            if (glview.currentHandle != select?.handle) {
                glview.selectElementByHandleBlocking(select?.handle ?: 0)
            }
        }
        val point = state.pointsList.firstOrNull { it.realList.any { it.uuid == state.selectedPointId } }
                ?.realList?.firstOrNull { it.uuid == state.selectedPointId }
        setRulers(point, select?.handle ?: 0)
    }

    /**
     * Draws only the rulers that shouldShowOnExplication accepts for the point's coordinates, with
     * a missing z taken as 0. Without a point, rulers are cleared with handle 0.
     */
    private fun setRulers(point: PointWithCoordinates?, handle: Int) {
        if (point != null) {
            val rulers = mutableListOf<Ruler>()
            point.rulers
                    .filter {
                        it.shouldShowOnExplication(point.xCoordinate, point.yCoordinate, point.zCoordinate
                                ?: 0)
                    }
                    .mapTo(rulers) { toCCERuler(it, point) }
            glview?.setRulers(handle, rulers)
        } else glview?.setRulers(0, listOf())
    }

    /**
     * The ruler position is divided by 1000 with z fixed at 300, and an empty label becomes a
     * single space.
     */
    private fun toCCERuler(ruler: com.torvinix.domain.entity.rooms.detail.room3d.points.explication.Ruler, point: PointWithCoordinates): Ruler =
            Ruler(
                    CCEVector3(ruler.x.div(1000F), ruler.y.div(1000F), 300F),
                    ruler.distanceLabel(point.xCoordinate, point.yCoordinate, point.zCoordinate ?: 0),
                    if (ruler.label.isEmpty()) " " else ruler.label
            )

    private fun setButtonListeners() {
        controlsPanelExplication.controlsListener = ControlsListenerAdapter(navigation)
    }

    private fun setZoomListener() {
        // Zoom bar changes drive the navigation zoom.
        bind(zoomBarExplication.changes().subscribe { navigation.updateZoomPercent(it) })
    }

    /**
     * Handles a tap; in edit or create mode it only sends a toast intent. Otherwise the spinner
     * hides and the handle is mapped to a fake point. distanceLessThanPlane collects all fake
     * points within the point radius of that point's first real point, together with their real
     * points. One real point in total is chosen directly and opens the panel, while more go to the
     * spinner. An unknown handle restores the highlight and sends an empty choice.
     */
    internal fun pickingListener(handle: Int) {
        if (hasPointInEditMode) {
            toastNotifier.accept(Unit)
        } else {
            if (handle == 0) {
                returnStandardToLastRecolored()
                pointsChosenNotifier.accept("")
            }
            spinnerChoseRealPoint.visible = false
            val uuid = listUuidByHandles.firstOrNull { it.handle == handle }
            val pickedPoint = currentPoints.firstOrNull {
                it.id == uuid?.uuid
            }
            if (pickedPoint != null) {
                pointsChosenNotifier.accept("")
                val primitiveNS = glview?.primitiveNormalSize() ?: 2F
                // The radius equals currentPointSize; with size 3, points within 3 of the picked
                // point are gathered.
                val radius = withScale { scale -> scale * primitiveNS }
                val clippingPoints = currentPoints.filter {
                    it.distanceLessThanPlane(pickedPoint.realList.first(), radius)
                }
                val realPointsList = clippingPoints.map { it.realList }.flatten()
                if (realPointsList.size == 1) {
                    spinnerChoseRealPoint.visible = false
                    openLeftPanel()
                    pointsChosenNotifier.accept(realPointsList.first().uuid)
                    returnStandardToLastRecolored()
                } else {
                    letUserChoosePoint(realPointsList, pickedPoint)
                }
            } else {
                returnStandardToLastRecolored()
                pointsChosenNotifier.accept("")
            }
        }
    }

    /**
     * Debounced by 300 ms, so a double tap sends one close intent.
     */
    override fun closeIntent(): Observable<Unit> = closeButtonExplication
            .clicks()
            .uiDebounce(300, TimeUnit.MILLISECONDS)

    override fun closeConfirmation(): Observable<Boolean> = closeConfirmationRelay.hide()

    private var closePreoDialog: AlertDialog? = null

    private fun renderClosePreoConfirmationDialog() {
        // Skips while the dialog is up, so repeated renders do not stack dialogs. The buttons send
        // true or false.
        if (closePreoDialog?.isShowing == true) return
        closePreoDialog = AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.preo_wasnt_closed_dialog_title))
                .setMessage(getString(R.string.preo_close_dialog_description))
                .setPositiveButton(R.string.close_room_text) { _: DialogInterface, _: Int ->
                    closeAndChangePreoStatusRelay.accept(true)
                }.setNegativeButton(R.string.cancel_text) { _: DialogInterface, _: Int ->
                    closeAndChangePreoStatusRelay.accept(false)
                }
                .setCancelable(false)
                .create()
                .also { it.show() }
    }

    /**
     * Highlights the picked fake point, fills the spinner with the nearby real points, and shows
     * it with the hint selected. The subscription skips the current selection and negative
     * positions and ignores the hint's empty uuid. A real point opens the panel, restores the
     * highlight and is sent.
     */
    private fun letUserChoosePoint(points: List<PointWithCoordinates>, fake: FakePoint) {
        if (fake.id != currentRecoloredFakePointUuid) {
            returnStandardToLastRecolored()
        }
        recolorToNonStandard(fake)
        setRealPointListWithHint(points)
        spinnerChoseRealPoint.setSelection(0)
        spinnerChoseRealPoint.visible = true
        bind(spinnerChoseRealPoint.itemSelections()
                .skipInitialValue()
                .filter { it >= 0 }
                .map { spinnerChoseRealPoint.selectedItem }
                .map { it as SpinnerItem }
                .subscribe {
                    if (it.uuid.isNotEmpty()) {
                        openLeftPanel()
                        returnStandardToLastRecolored()
                        pointsChosenNotifier.accept(it.uuid)
                    }
                })
    }

    /**
     * Redraws the fake point with its computed color and stores the new handle. With
     * setRecoloredPoint true it first becomes the highlighted point, so it turns black.
     */
    private fun recolorToNonStandard(fake: FakePoint, setRecoloredPoint: Boolean = true): Int? {
        if (setRecoloredPoint) {
            currentRecoloredFakePointUuid = fake.id
        }
        val handle = glview?.recolorPrimitive(toPrimitive(fake), ColorUtils.toCceColor(this.getColor(colorFromFakePoint(fake))))
        listUuidByHandles.removeIf { it.uuid == fake.id }
        listUuidByHandles.add(UuidByHandle(handle, fake.id))
        return handle
    }

    /**
     * Clears the highlight id before recoloring, because otherwise the color would still be black.
     * Does nothing when no current point has that id.
     */
    private fun returnStandardToLastRecolored() {
        val fake = currentPoints.firstOrNull { fakePoint ->
            fakePoint.id == currentRecoloredFakePointUuid
        } ?: return
        currentRecoloredFakePointUuid = null
        val handle = glview?.recolorPrimitive(toPrimitive(fake), ColorUtils.toCceColor(this.getColor(colorFromFakePoint(fake))))
        listUuidByHandles.removeIf { it.uuid == fake.id }
        listUuidByHandles.add(UuidByHandle(handle, fake.id))
    }

    /**
     * When the GL view survived, progress and the background cover are shown. Only
     * onExplicationLoaded hides the cover again.
     */
    override fun onStart() {
        systemMessage.showProgress(glview != null)
        backgroundContainerExplication.visible = glview != null
        super.onStart()
    }

    /**
     * Hides the spinner and recreates its adapter on each resume. The GL view resumes in a message
     * posted 1 ms later.
     */
    override fun onResume() {
        super.onResume()
        spinnerChoseRealPoint.visibility = View.GONE
        pointsSpinnerAdapter = PointSpinnerAdapter(requireContext())
        spinnerChoseRealPoint.adapter = pointsSpinnerAdapter
        Handler(Looper.getMainLooper()).postDelayed({ glview?.onResume() }, 1L)
    }

    private fun renderConfirmationDialog(subTaskName: String?) {
        // Shows the close dialog only when no fragment carries the tag. executePendingTransactions
        // commits it at once, so the next render finds the tag. Its response feeds
        // closeConfirmationRelay.
        if (requireActivity().supportFragmentManager.findFragmentByTag(CLOSE_DIALOG_TAG) == null) {
            val dialog = CloseDialogFragment.newInstance(subTaskName)
            bind(dialog.response().subscribe(closeConfirmationRelay))
            dialog.show(requireActivity().supportFragmentManager, CLOSE_DIALOG_TAG)
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * The GL view is paused before the fragment itself.
     */
    override fun onPause() {
        glview?.onPause()
        super.onPause()
    }

    /**
     * Marks the view as destroyed and drops the GL view, so the next render builds a new one.
     */
    override fun onDestroyView() {
        viewDestroyed = true
        glview = null
        super.onDestroyView()
    }

    /**
     * Tries the fragment links first, and falls back to the element only if none is found.
     */
    private fun renderElement(element: SelectedElementAndFragment) {
        val fragmentSelected = selectElementFragment(element)
        if (!fragmentSelected) {
            renderElementFragmentNotFound(element)
        }
    }

    /**
     * Link ids become zero-padded 8-digit hex plus -0000-0000, upper-cased in the root locale;
     * 4096 gives 00001000-0000-0000. Each found handle is added to the selection.
     */
    private fun selectElementFragment(element: SelectedElementAndFragment): Boolean {
        var fragmentSelected = false
        element.elementFragment.fragmentLinksIds.map {
            (it.toString(16).padStart(8, '0') + "-0000-0000").uppercase(Locale.ROOT)
        }.forEach { uuid ->
            val handle = glview?.objectHandleByUUID(uuid)
            if (handle != null && handle > 0) {
                fragmentSelected = true
                glview?.addSelectionByHandle(handle)
            }
        }
        return fragmentSelected
    }

    /**
     * If the element is found, a message reports the unattached fragment when a fragment id
     * exists. Otherwise a dialog reports that nothing is attached.
     */
    private fun renderElementFragmentNotFound(element: SelectedElementAndFragment) {
        val elementSelected = selectElement(element)
        if (elementSelected) {
            if (element.elementFragment.fragmentId.isNotEmpty()) {
                val text = getString(R.string.fragmentNotAttachedText, element.elementFragment.fragmentName)
                systemMessage.send(text)
            }
        } else {
            showDialogNotAttachedToView(element)
        }
    }

    /**
     * The message also names the fragment when a fragment id exists. The dialog has only an
     * acknowledging button.
     */
    private fun showDialogNotAttachedToView(element: SelectedElementAndFragment) {
        val message = if (element.elementFragment.fragmentId.isNotEmpty()) {
            getString(R.string.fragmentAndElementNotAttachedText,
                    element.elementFragment.fragmentName,
                    element.element.elementName)
        } else {
            getString(R.string.elementNotAttachedText,
                    element.element.elementName)
        }
        AlertDialog.Builder(requireContext())
                .setMessage(message)
                .setPositiveButton(R.string.yes) { _, _ -> }
                .setCancelable(true)
                .create()
                .show()
    }

    /**
     * Element link ids use the same padded format as fragment links, and found handles are added
     * to the selection.
     */
    private fun selectElement(element: SelectedElementAndFragment): Boolean {
        var elementSelected = false
        element.element.elementLinksIds.map {
            (it.toString(16).padStart(8, '0') + "-0000-0000").uppercase(Locale.ROOT)
        }.forEach { uuid ->
            val handle = glview?.objectHandleByUUID(uuid)
            if (handle != null && handle > 0) {
                elementSelected = true
                glview?.addSelectionByHandle(handle)
            }
        }
        return elementSelected
    }

    private fun hideOrOpenLeftPanel() {
        if (leftPanelOpen) {
            hideLeftPanel()
        } else {
            openLeftPanel()
        }
    }

    /**
     * Sets the points guideline to 0, the plan guidelines to 0 and 0.85, and the arrow to point
     * right. Does nothing if the panel is already hidden.
     */
    private fun hideLeftPanel() {
        if (leftPanelOpen) {
            guidelineForPoints.setGuidelinePercent(0.0f)
            guidelineForExplicationRight.setGuidelinePercent(0.85F)
            guidelineForExplicationLeft.setGuidelinePercent(0.0F)
            collapseControlsBtn.setImageResource(R.drawable.ic_right_arrow)
            leftPanelOpen = false
        }
    }

    /**
     * Sets the points guideline to 0.3, the plan guidelines to 0.15 and 1, and the arrow to point
     * left. Does nothing if the panel is already open.
     */
    private fun openLeftPanel() {
        if (!leftPanelOpen) {
            guidelineForPoints.setGuidelinePercent(0.3f)
            guidelineForExplicationRight.setGuidelinePercent(1.0F)
            guidelineForExplicationLeft.setGuidelinePercent(0.15F)
            collapseControlsBtn.setImageResource(R.drawable.ic_left_arrow)
            leftPanelOpen = true
        }
    }

    /**
     * The point scale is currentPointSize over the primitive normal size, or over 2 without a GL
     * view. Size 1 with normal 2 gives 0.5. The value is also printed to standard output.
     */
    private fun <T> withScale(block: (Float) -> T): T {
        val minScale = glview?.primitiveNormalSize() ?: 2F
        val withMinScale = currentPointSize / minScale
        println("currentPointSize = $currentPointSize \nwithMinScale=$withMinScale")
        return block(withMinScale)
    }

}
