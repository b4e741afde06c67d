/*
 * Shows a room's 3D model in a CCE GL view and draws measurement points on it as primitives. Taps,
 * spinner choices and size changes become intents for the MVI presenter. render applies each state
 * in a fixed order: first dialogs and panels, then lazy creation of the GL view, then the point
 * rebuild, recoloring and selection. A fake point may group several real points. listUuidByHandle
 * maps each fake point id to its primitive handle and must be refreshed whenever a primitive is
 * re-added or recolored. Point scale is the stored point size divided by the primitive normal
 * size.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.dorvono.cce.graphics.control.CCENavigationTouchListener
import com.dorvono.cce.graphics.control.NavigationOnTouchListenerOrbital
import com.dorvono.cce.model.CCEVector3
import com.dorvono.cce.model.RulerConfig
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.entity.rooms.model3D.SelectedElementAndFragment
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doubleBack
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.roomReview.Room3dPresenter
import com.torvinix.presentation.presention.roomReview.Room3dView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.toothpick.module.PointEditPanelModule
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.ui.rooms.detail.cce.drawer.CCENativeDrawer
import com.torvinix.presentation.ui.rooms.detail.cce.drawer.NativeDrawer
import com.torvinix.presentation.utils.ColorUtils
import com.torvinix.presentation.utils.PointSpinnerAdapter
import com.torvinix.presentation.utils.cce.ControlsListenerAdapter
import com.torvinix.presentation.utils.cce.UuidByHandle
import com.torvinix.presentation.view.ControlsView
import com.torvinix.presentation.view.CustomSeekBar
import com.torvinix.presentation.view.PointsSizePanel

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

import toothpick.Scope

private const val ROOM_3D_LEFT_GUIDELINE_CLOSE: Float = 0f

private const val ROOM_3D_LEFT_GUIDELINE_OPEN: Float = 0.15f

private const val ROOM_3D_RIGHT_GUIDELINE_CLOSE: Float = 0.85f

private const val ROOM_3D_RIGHT_GUIDELINE_OPEN: Float = 1f

private const val POINTS_GUIDELINE_CLOSE: Float = 0f

private const val POINTS_GUIDELINE_OPEN: Float = 0.3f

class Room3dFragment
	: MviBaseFlowFragment<Room3dView, Room3dPresenter>(),
	Room3dView {

	@Inject
	lateinit var appPrefsProvider: AppPrefsProvider

	@Inject
	lateinit var systemMessage: SystemMessage
	// User-chosen point size. It is loaded from prefs in onViewCreated, overwritten by the size
	// panel, and divided by the primitive normal size in withScale to give every scale.
	private var currentPointSize = 0f
	// Set when the view is destroyed, so the next render rebuilds the GL view even if the state
	// does not ask for initialization.
	private var viewDestroyed = false
	// Holds the last point scale sent by reloadPoints. As a BehaviorRelay it replays that value to
	// a presenter that subscribes later.
	private val pointsLoadNotifier = BehaviorRelay.create<Float>()
	private val cancelConfirmationRelay = PublishRelay.create<Boolean>()
	// Carries the chosen real point uuid, with an empty string meaning none. selectPoint compares
	// its current value with the state's selected id.
	private val pointsChosenNotifier = BehaviorRelay.create<String>()
	private val closeAndChangePreoStatusRelay = PublishRelay.create<Boolean>()
	// Carries the picked fake point, or FakePoint.empty() when a tap hits nothing.
	private val pickFakePointRelay = BehaviorRelay.create<FakePoint>()
	private val pointsSizeChangedRelay = PublishRelay.create<Unit>()
	// Fires when the user taps the model while a point is being edited, because picking is refused
	// in that case.
	private val toastNotifier = PublishRelay.create<Unit>()
	// Fires each time the size panel is opened from a hidden state.
	private val pointSizePanelOpenedNotifier = BehaviorRelay.create<Unit>()

	// стейт хранящий пары: UUID точек -- их handle
	private val listUuidByHandle: MutableList<UuidByHandle> =
		mutableListOf()

	// Fake points currently recolored because they have measured real points, each stored with the
	// handle returned by that recolor. addPoints clears this list so that recolorPoints starts
	// over.
	private val recoloredUuidByHandle = mutableListOf<UuidByHandle>()

	// Created in createCceView. It must not be read before setInitCEE has built the view.
	private lateinit var drawer: CCENativeDrawer
	// Null until setInitCEE builds it, and null again after onDestroyView. Every GL call goes
	// through ?. so nothing happens while it is null.
	private var glview: CCEView? = null

	// Forwards the drawer's loading flag: true while the model file is being parsed, false once it
	// is loaded.
	private val notificationLoadGL = BehaviorRelay.create<Boolean>()

	// Fake points last passed to addPoints. Picking and color restoring search this list by id.
	private var currentPoints: List<FakePoint> = emptyList()

	// Id of the fake point highlighted by a pick that has several real points. colorFromFakePoint
	// paints it black until returnStandardToLastRecolored clears the id.
	private var currentRecoloredFakePointUuid: String? = null

	// True while the state has a point in edit mode. pickingListener then only sends a toast
	// intent.
	private var hasPointInEditMode = false
	// Uuids of real points with measure changes, copied from each state. colorFromFakePoint tests
	// membership here.
	private var measures = setOf<String>()

	// Handle entry of the fake point selected in the GL view. selectPoint skips reselecting while
	// it is unchanged, and the center button focuses the camera on its handle.
	private var currentSelectPoint: UuidByHandle? = null
	// Tracks the left panel so that open and hide only move guidelines when the state actually
	// changes.
	private var leftPanelOpen = false

	override fun createPresenter(): Room3dPresenter =
		scope.getInstance(Room3dPresenter::class.java)

	override val layoutRes: Int = R.layout.fragment_room_3d_view

	override fun getNavHostId(): Int = R.id.pointPanelNavHostFragment

	// Builds a new orbital navigation listener on each call. A pick reports the hit handle to
	// pickingListener, and a scale change is mirrored onto the zoom bar.
	private fun getNavigation(): CCENavigationTouchListener = NavigationOnTouchListenerOrbital(
		requireContext(), {
			pickingListener(it)
		}
	) {
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar).setScale(it)
	}

	override fun installModules(scope: Scope) {
		super.installModules(scope)
		// Adds the point edit panel bindings to this fragment's scope on top of the base modules.
		scope.installModules(PointEditPanelModule())
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The stored size must be read before any scale is computed, because withScale divides it.
		currentPointSize = appPrefsProvider.getRoom3dPointsCurrentSize()

		// Returning true consumes every touch on the controls container, so the touch goes no
		// further.
		requireView().findViewById<ConstraintLayout>(R.id.controllerContainer).setOnTouchListener { _, _ ->
			true
		}

		// The pencil and explication buttons are not used on this screen.
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar).hidePencilButton()
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar).hideExplicationButton()

		requireView().findViewById<FrameLayout>(R.id.collapseContainer).setOnClickListener { hideOrOpenLeftPanel() }
		// Closing the size panel hides the panel and its collapse button without saving a size.
		requireView().findViewById<ImageView>(R.id.collapsePointsSizeBtn).setOnClickListener {
			requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).isVisible = false
			requireView().findViewById<ImageView>(R.id.collapsePointsSizeBtn).isGone = true
		}
	}

	// Fires just before render rebuilds the points from a new list.
	private val pointsSetRelay = PublishRelay.create<Unit>()

	override fun pointsSet(): Observable<Unit> =
		pointsSetRelay.hide()

	override fun showProgressWhenCEEParseJsonFile(): Observable<Boolean> =
		notificationLoadGL.hide()

	override fun loadPoints(): Observable<Float> =
		pointsLoadNotifier.hide()

	override fun toastCannotPickIntent(): Observable<Unit> =
		toastNotifier.hide()

	override fun pointSizePanelOpenedIntent(): Observable<Unit> =
		pointSizePanelOpenedNotifier.hide()

	override fun pointsSizeChangedIntent(): Observable<Unit> =
		pointsSizeChangedRelay.hide()

	override fun closeAndChangePreoStatusIntent(): Observable<Boolean> =
		closeAndChangePreoStatusRelay.hide()

	override fun pointChosen(): Observable<String> =
		pointsChosenNotifier.hide()

	override fun pickFakePoint(): Observable<FakePoint> =
		pickFakePointRelay.hide()

	override fun render(state: Room3dViewState) {
		// A closed state pops back and skips the rest of render.
		if (state.closed) {
			doubleBack()
			return
		}
		// While a point is being edited, the real point spinner stays hidden and pickingListener
		// refuses taps on the model.
		hasPointInEditMode = state.editingPoint != null
		if (hasPointInEditMode) {
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = false
		}
		systemMessage.showProgress(state.showLoading)
		// The flag is checked on every render. renderClosePreoConfirmationDialog ignores the call
		// while its dialog is already showing.
		if (state.showClosePreoTaskDialog) {
			renderClosePreoConfirmationDialog()
		}

		if (state.showConfirmationDialog) {
			renderConfirmationDialog(state.subTaskName)
		}
		// Without points, the collapse button is hidden and the left panel closed. With points but
		// no model, the panel is forced open and cannot be collapsed.
		if (!state.hasPoints) {
			requireView().findViewById<FrameLayout>(R.id.collapseContainer).visible = false
			requireView().findViewById<TextView>(R.id.no_3d_tv).text = getString(R.string.no_3d_model_and_points_placeholder)
			hideLeftPanel()
		} else {
			requireView().findViewById<TextView>(R.id.no_3d_tv).text = getString(R.string.no_3d_model_placeholder)
			requireView().findViewById<FrameLayout>(R.id.collapseContainer).visible = true
			if (!state.has3d) {
				openLeftPanel()
				requireView().findViewById<FrameLayout>(R.id.collapseContainer).visible = false
			}
		}

		// Runs on the first state that asks for it and again after the view was recreated.
		// setInitCEE does nothing if the GL view already exists.
		if (state.initCEE || viewDestroyed) {
			viewDestroyed = false
			setInitCEE(state.pathToFileJson)
		}

		measures = state.measures.toSet()
		// The adapter may not exist yet because onResume creates it, hence the isInitialized
		// check.
		if (::pointsSpinnerAdapter.isInitialized) {
			pointsSpinnerAdapter.setMeasures(measures)
		}

		// Points are rebuilt only once the model is loaded. Old primitives are removed by their
		// handles, then the new list is added and its handles stored.
		if (state.loaded3d && state.shouldResetPoints) {
			pointsSetRelay.accept(Unit)
			removeAllPoints()
			addPoints(state.pointsList) // добавляем точки и запоминаем пары: UUID точек -- их handle
		}

		// Runs on every render, so measured points change color when the measure set changes, even
		// without a rebuild.
		recolorPoints(state.pointsList, state.measures)

		// An id of -1 counts as no selection. With no selected real id but a non-empty selected
		// fake point, that fake point's spinner is restored. Otherwise handle 0 clears the GL
		// selection.
		if (state.selectedPointId.isNotEmpty() && state.selectedPointId != "-1") {
			selectPoint(state)
		} else {
			currentSelectPoint = null
			if (state.selectedPointId.isEmpty() && state.selectedFakePoint != null && !state.selectedFakePoint!!.isEmpty) {
				resumeSelectedFakePoint(state)
			} else {
				glview?.selectElementByHandle(0)
			}
		}
		if (state.shouldResetPoints && ::pointsSpinnerAdapter.isInitialized) {
			// This reads pointsSpinnerAdapter directly, so it runs only once onResume has created
			// the adapter.
			val chosenFakePointWithSeveralPoints = state.pointsList.firstOrNull { it.realList.all { it in pointsSpinnerAdapter.currentItems } }
			// Refills the spinner with the real points of the first fake point whose real points
			// are all already listed in the adapter.
			if (chosenFakePointWithSeveralPoints != null) {
				setRealPointListWithHint(chosenFakePointWithSeveralPoints.realList)
			}
		}
		// Highlights an element or its fragment in the model when the state names one.
		if (state.showElement.isNotEmpty()) {
			renderElement(state.showElement)
		}
	}

	// Close clicks are debounced by 300 ms, so a double tap yields one intent.
	override fun closeIntent(): Observable<Unit> =
		requireView().findViewById<TextView>(R.id.closeButton).clicks().uiDebounce(300, TimeUnit.MILLISECONDS)

	override fun closeConfirmation(): Observable<Boolean> {
		return cancelConfirmationRelay.hide()
	}
	// Removes every primitive whose handle is known. The entries stay in listUuidByHandle until
	// addPoints replaces them.
	private fun removeAllPoints() {
		listUuidByHandle.mapNotNull { it.handle }.forEach {
			glview?.removePrimitive(it)
		}
	}

	private var closePreoDialog: AlertDialog? = null

	private fun renderClosePreoConfirmationDialog() {
		// Prevents stacking a second dialog when several renders carry the same flag.
		if (closePreoDialog?.isShowing == true) return
		// The positive button sends true and the negative button sends false. The dialog cannot be
		// dismissed any other way.
		closePreoDialog = AlertDialog.Builder(requireContext())
			.setTitle(getString(R.string.preo_wasnt_closed_dialog_title))
			.setMessage(getString(R.string.preo_close_dialog_description))
			.setPositiveButton(R.string.close_room_text) { _, _ -> closeAndChangePreoStatusRelay.accept(true) }
			.setNegativeButton(R.string.cancel_text) { _, _ -> closeAndChangePreoStatusRelay.accept(false) }
			.setCancelable(false)
			.create()
			.also { it.show() }
	}

	// Restores the spinner for a selected fake point, which only matters when it has more than one
	// real point. The listed fake point sharing any of its real uuids gets the highlight, and the
	// spinner lists its real points with the hint selected. If no listed fake point shares a uuid,
	// the method returns without changes.
	private fun resumeSelectedFakePoint(state: Room3dViewState) {
		val fakePointRealList = state.selectedFakePoint?.realList?.map { it.uuid } ?: emptyList()
		if (fakePointRealList.size > 1) {
			val point = state.pointsList.firstOrNull { it.realList.any { fakePointRealList.contains(it.uuid) } }
				?: return
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = true
			setRealPointListWithHint(state.selectedFakePoint?.realList ?: emptyList())
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).setSelection(0)
			recolorToNonStandard(point)
		}
	}

	// Recreated on every onResume. Code that reads it earlier must check isInitialized.
	private lateinit var pointsSpinnerAdapter: PointSpinnerAdapter

	// Picks a color resource by priority. The highlighted fake point is black, any measured real
	// point gives measure_changes, and a point outside the issue context with a performed real
	// point is magenta. Otherwise only the in-issue real points decide. One unperformed point, or
	// several with any unperformed, give the issue color. One performed point, or all performed,
	// give magenta. The apply blocks return from this function, so the first match wins. With no
	// in-issue points, CROSS and STAR get the dark color and other figures the default.
	@ColorRes
	private fun colorFromFakePoint(point: FakePoint): Int {
		return when {
			point.id == currentRecoloredFakePointUuid -> R.color.black // текущая выбранная программно
			// измеренные
			point.realList.any { it.uuid in measures } -> R.color.measure_changes
			!point.inIssueContext && point.realList.any { it.pointPerformed } -> R.color.magenta
			else -> {
				point.realList
					.filter { it.inIssueContext }
					.apply {
						if (size == 1 && !first().pointPerformed) return R.color.point_in_issue_execution_color
					}
					.apply {
						if (size == 1 && first().pointPerformed) return R.color.magenta
					}
					.apply {
						if (size > 1 && any { !it.pointPerformed }) return R.color.point_in_issue_execution_color
					}
					.apply {
						if (size > 1 && all { it.pointPerformed }) return R.color.magenta
					}
				when {
					point.figure == MeasureType.Figure.CROSS
						|| point.figure == MeasureType.Figure.STAR -> R.color.point_color_dark
					else -> R.color.point_color
				}
			}
		}
	}

	// Fills the spinner ordered by name length, then by name, because the second sort is stable.
	// For example, A10, A2, B10 become A2, A10, B10. A hint item with an empty uuid goes first,
	// and selection handlers ignore empty uuids. Measures are passed to the adapter before the
	// items are replaced.
	private fun setRealPointListWithHint(list: List<PointWithCoordinates>) {
		val spinnerList: MutableList<SpinnerItem> =
			list.sortedBy { it.name }.sortedBy { it.name.length }.toMutableList<SpinnerItem>()
		// add hint
		spinnerList.add(
			0,
			object : SpinnerItem {
				override val uuid: String = ""

				override val name: String = getString(R.string.spinnerPointsTitle)
			}
		)
		pointsSpinnerAdapter.setMeasures(measures)
		pointsSpinnerAdapter.replace(spinnerList)
	}

	// First removes primitives still present for the old entries, looking each handle up again by
	// uuid and skipping non-positive ones. It then adds the new fake points as one array and reads
	// their handles back by uuid. Clearing recoloredUuidByHandle makes the next recolorPoints
	// recolor measured points from scratch.
	private fun addPoints(points: List<FakePoint>) {
		if (listUuidByHandle.isNotEmpty()) {
			listUuidByHandle
				.mapNotNull { u -> glview?.objectHandleByUUID(u.uuid) }
				.filter { handle -> handle > 0 }
				.forEach { handle -> glview?.removePrimitive(handle) }
		}
		currentPoints = points

		points.map { it.toPrimitive() } // переводим FakePoint в PrimitiveInfo
			.also { glview?.addPrimitivesArray(it) } // отрисовываем массив примитивов
			.map { UuidByHandle(glview?.objectHandleByUUID(it.uuid), it.uuid) } // заново находим handle, привязанный к точке на экране
			.apply {
				listUuidByHandle.clear()
				recoloredUuidByHandle.clear()
				listUuidByHandle.addAll(this) // сохраняем привязанные handle
			}
	}

	// Keeps measure coloring in sync for each fake point. A point with a measured real uuid that
	// is not yet recorded is recolored and recorded. A recorded point that lost its measured uuid
	// is recolored to its computed color, its handle entry replaced and its record dropped.
	// Recoloring yields a new handle, so listUuidByHandle must be updated or later picks miss the
	// point.
	private fun recolorPoints(points: List<FakePoint>, measures: Set<String>) {
		points.forEach { point ->
			val pointUuids = point.realList.map { it.uuid }
			val needToAdd = measures.any { it in pointUuids }
			val needToRevert = recoloredUuidByHandle.any { it.uuid == point.id }
			if (needToAdd && !needToRevert) {
				recolorToNonStandard(point, false).let {
					recoloredUuidByHandle.add(UuidByHandle(it, point.id))
				}
			} else if (!needToAdd && needToRevert) {
				val handle = glview?.recolorPrimitive(
					point.toPrimitive(),
					ColorUtils.toCceColor(
						this.getColor(colorFromFakePoint(point))
					)
				)
				listUuidByHandle.removeIf { it.uuid == point.id }
				listUuidByHandle.add(UuidByHandle(handle, point.id))
				recoloredUuidByHandle.removeIf { it.uuid == point.id }
			}
		}
	}

	// Builds a fake point's primitive from its id, the shape for its figure, its coordinates
	// divided by 1000, a uniform scale from the current size, and the color from
	// colorFromFakePoint. The color is computed at call time, so a rebuilt primitive reflects
	// highlight and measure changes.
	private fun FakePoint.toPrimitive() = CCEView.PrimitiveInfo(
		uuid = id,
		type = shape(figure),
		position = let { CCEVector3(it.x / 1000f, it.y / 1000f, it.z / 1000f) },
		color = ColorUtils.toCceColor(this@Room3dFragment.getColor(colorFromFakePoint(this))),
		scale = scaleConsideringShape(figure)
	)

	// масштаб примитива с учётом текущего размера точек
	private fun scaleConsideringShape(figure: MeasureType.Figure): CCEVector3 = withScale { scale ->
		when (figure) {
			else -> 1f
		}.let { CCEVector3(scale * it, scale * it, scale * it) }
	}

	// Maps each figure to a CCE shape. CROSS is drawn as CubicStar.
	private fun shape(figure: MeasureType.Figure): CCEView.Shape {
		return when (figure) {
			MeasureType.Figure.SPHERE -> CCEView.Shape.Sphere
			MeasureType.Figure.TETRAHEDRON -> CCEView.Shape.Tetrahedron
			MeasureType.Figure.DIAMOND -> CCEView.Shape.Diamond
			MeasureType.Figure.OCTAHEDRON -> CCEView.Shape.Octahedron
			MeasureType.Figure.STAR -> CCEView.Shape.Star
			MeasureType.Figure.CROSS -> CCEView.Shape.CubicStar
		}
	}

	// Builds the GL view and wires its controls only while glview is null. createCceView must run
	// first because the calls after it read glview. An empty file path shows the error placeholder
	// instead.
	private fun setInitCEE(pathToFileJson: String) {
		if (pathToFileJson.isNotEmpty()) {
			if (glview == null) {
				createCceView(pathToFileJson)
				setupSeekBar()
				setButtonListeners()
				glview?.setListener(getNavigation())
				resetScene()
				setZoomListener()
				setCenterPoint()
				setPointSizeClicks()
			}
		} else {
			setErrorHolderView()
		}
	}
	// Sets the seek bar container's width to its current height and requests a new layout.
	private fun setupSeekBar() {
		requireView().findViewById<FrameLayout>(R.id.seekBarContainer).layoutParams.width =
			requireView().findViewById<FrameLayout>(R.id.seekBarContainer).height
		requireView().findViewById<FrameLayout>(R.id.seekBarContainer).requestLayout()
	}

	// Wires the size panel's actions. Close hides the panel and its collapse button.
	private fun setupRangeBar() {
		requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).getActions()
			.ofType(PointsSizePanel.PointsSizeAction.Close::class.java)
			.subscribe {
				requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).isInvisible = true
				requireView().findViewById<ImageView>(R.id.collapsePointsSizeBtn).isGone = true
			}.bind()

		// Subscribed only around the setupRangeBar call below and disposed right after it. Any
		// size the panel emits during setup therefore goes straight into currentPointSize without
		// a reload.
		val actionDisposable = requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).getActions()
			.ofType(PointsSizePanel.PointsSizeAction.SizeTemporaryChanged::class.java)
			.subscribe { action ->
				currentPointSize = action.size
			}

		// A saved size is re-read from prefs rather than taken from the action. The point scale is
		// then recomputed and sent.
		requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).getActions()
			.ofType(PointsSizePanel.PointsSizeAction.NewSizeSaved::class.java)
			.subscribe {
				currentPointSize = appPrefsProvider.getRoom3dPointsCurrentSize()
				reloadPoints()
				requireView().findViewById<ImageView>(R.id.collapsePointsSizeBtn).isGone = true
			}.bind()

		// The panel works relative to the primitive normal size, or 2 when there is no GL view.
		requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).setupRangeBar(
			glview?.primitiveNormalSize() ?: 2f,
			PointsSizePanel.Mode.ROOM_3D,
			appPrefsProvider
		)
		actionDisposable.dispose()

		// Later temporary changes wait for one second of quiet. They then show progress and, 300
		// ms later, store the size and notify the presenter.
		requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).getActions()
			.ofType(PointsSizePanel.PointsSizeAction.SizeTemporaryChanged::class.java)
			.uiDebounce(1000, TimeUnit.MILLISECONDS)
			.subscribe { action ->
				systemMessage.showProgress(true)
				Handler(Looper.getMainLooper()).postDelayed({
					currentPointSize = action.size
					pointsSizeChangedRelay.accept(Unit)
				}, 300)
			}.bind()
	}

	// Creates the native drawer for the model file and the CCE view around it. The progress
	// listener shows progress when loading starts and forwards every flag. When loading finishes
	// it runs on3dLoaded.
	private fun createCceView(pathFile: String) {
		drawer = CCENativeDrawer(pathFile)
		drawer.progressListener { loading ->
			if (loading) systemMessage.showProgress(true)
			notificationLoadGL.accept(loading)
			if (!loading) {
				on3dLoaded()
			}
		}
		glview = CCEView(drawer as NativeDrawer, requireContext())
		requireView().findViewById<FrameLayout>(R.id.modelContainer).addView(
			glview,
			ViewGroup.LayoutParams.MATCH_PARENT
		)
	}

	// Ruler size is the point scale divided by the normal size, which is currentPointSize over the
	// normal size squared. Size 3 with normal 2 gives 1.5 / 2 = 0.75.
	private fun configRulers() {
		val basePointSize = glview?.primitiveNormalSize() ?: 2f
		val result = withScale {
			(1 / basePointSize) * it
		}
		glview?.configRulers(
			RulerConfig(
				result
			)
		)
	}

	// Runs each time the drawer reports that loading finished. It sends the point scale, sets up
	// the size panel, and hides the background container.
	private fun on3dLoaded() {
		reloadPoints()
		setupRangeBar()
		requireView().findViewById<FrameLayout>(R.id.backgroundContainer)?.visible = false
	}

	// Configures the rulers, then sends the same quantity, currentPointSize over the normal size
	// squared, to the presenter as the point scale.
	private fun reloadPoints() = configRulers()
		.run { glview?.primitiveNormalSize() ?: 2f }
		.run {
			withScale { (1 / this) * it }
		}.let(pointsLoadNotifier::accept)

	// Shows the error group and hides the controls when there is no model file.
	private fun setErrorHolderView() {
		requireView().findViewById<Group>(R.id.group).visible = true
		requireView().findViewById<ConstraintLayout>(R.id.controllerContainer).visible = false
	}

	private fun setButtonListeners() {
		requireView().findViewById<ControlsView>(R.id.controlsPanel).controlsListener = ControlsListenerAdapter(getNavigation())
	}

	// Zoom bar changes, with MIN_SCALE_ZOOM as the argument, are passed to updateZoomPercent.
	private fun setZoomListener() {
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar)
			.changes(MIN_SCALE_ZOOM)
			.subscribe {
				getNavigation().updateZoomPercent(it)
			}.bind()
	}

	// The max scale event resets the camera and calls setScale() on the zoom bar with no argument.
	// Errors are logged.
	private fun resetScene() {
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar)
			.eventMaxScale()
			.subscribe({
				glview?.resetScene()
				requireView().findViewById<CustomSeekBar>(R.id.zoomBar).setScale()
			}, {
				Timber.e(it)
			})
			.bind()
	}

	// Focuses the camera on the selected point, if any, and copies the resulting zoom to the bar.
	// A zoom fraction of 0.42 becomes 42.
	private fun setCenterPoint() {
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar)
			.centerObject()
			.subscribe({
				currentSelectPoint?.handle?.let {
					glview?.focusedCameraOnObject(it)
					val currentZoomPercent = glview?.currentZoomPercent()?.times(100f) ?: 0f
					requireView().findViewById<CustomSeekBar>(R.id.zoomBar).setScale(currentZoomPercent.toInt())
				}
			})
			.bind()
	}

	// Opens the panel and its collapse button only when the panel is hidden. Repeated clicks
	// therefore send one opened intent until the panel is closed.
	private fun setPointSizeClicks() {
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar)
			.eventPointSizeClick()
			.subscribe({
				if (requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).visibility != View.VISIBLE) {
					requireView().findViewById<PointsSizePanel>(R.id.pointsSizePanel).apply {
						visibility = View.VISIBLE
					}
					requireView().findViewById<ImageView>(R.id.collapsePointsSizeBtn).apply {
						visibility = View.VISIBLE
					}
					pointSizePanelOpenedNotifier.accept(Unit)
				}
			}, {
				Timber.e(it)
			})
			.bind()
	}

	// Handles a tap in the model; in edit mode it only sends a toast intent. Handle 0 means
	// nothing was hit: the highlight is restored and an empty choice and empty fake point are
	// sent. Otherwise the spinner hides and the handle is mapped to a fake point. One real point
	// is selected directly and opens the left panel. Several real points are offered in the
	// spinner. An unknown handle changes nothing more.
	private fun pickingListener(handle: Int) {
		if (hasPointInEditMode) {
			toastNotifier.accept(Unit)
			return
		}
		if (handle == 0) {
			returnStandardToLastRecolored()
			pointsChosenNotifier.accept("")
			pickFakePointRelay.accept(FakePoint.empty())
		}

		requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = false

		val pickedFakePointId =
			listUuidByHandle.firstOrNull { it.handle == handle }?.uuid
		currentPoints.firstOrNull { it.id == pickedFakePointId }
			?.run {
				// The empty choice is sent before the fake point, so the previous selection is
				// cleared first.
				pointsChosenNotifier.accept("")
				pickFakePointRelay.accept(this)

				if (realList.size == 1) {
					requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = false
					openLeftPanel()
					pointsChosenNotifier.accept(realList.first().uuid)
					returnStandardToLastRecolored()
				} else {
					letUserChoosePoint(realList, this)
				}
			}
	}

	// Applies the state's selected real point. It restores any highlight and finds the fake point
	// holding the selected id. When the selected fake point has several real points, it shows the
	// spinner positioned on that real point. Finally it selects the fake point's primitive.
	private fun selectPoint(state: Room3dViewState) {
		returnStandardToLastRecolored()
		val fakePoint = state.pointsList.find { it.realList.any { it.uuid == state.selectedPointId } }
		val realPoint = fakePoint?.realList?.find { it.uuid == state.selectedPointId }
		if ((state.selectedFakePoint?.realList?.size ?: 0) > 1) {
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = true
			setRealPointListWithHint(state.selectedFakePoint?.realList ?: emptyList())
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d)
				.selectWithoutListen(pointsSpinnerAdapter.getPosition(realPoint))
		} else {
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = false
		}

		// ищем handle, привязанный к выбранной fake-точке
		val handleUuid = listUuidByHandle
			.firstOrNull { it.uuid == (fakePoint?.id ?: "") }

		// When the selected id differs from the last choice sent from this view, the spinner is
		// hidden again.
		if (pointsChosenNotifier.value != state.selectedPointId) {
			requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d)?.visible = false
		}

		// независимо от того, перестраивали ли мы список точек или добавили новый, информация о выбранной точке сохранилась,
		// но переводить заново её в другие вью нет необходимости
		if (currentSelectPoint != handleUuid) {
			glview?.selectElementByHandleBlocking(
				handleUuid?.handle ?: 0
			)
			currentSelectPoint = handleUuid
		}
		// Rulers go on the selected handle, or on handle 0 when no entry exists.
		setRulers(realPoint, handleUuid?.handle ?: 0)
	}

	// Converts each ruler of the point into a CCE ruler. The position is divided by 1000, the
	// distance label is computed from the point's coordinates with a missing z taken as 0, and an
	// empty label becomes a single space. Without a point or GL view, the rulers are cleared with
	// handle 0 and an empty list.
	private fun setRulers(point: PointWithCoordinates?, handle: Int) {
		if (point != null && glview != null) {
			val rulers =
				point.rulers.map { rul ->
					rul.run {
						com.dorvono.cce.model.Ruler(
							CCEVector3(x / 1000f, y / 1000f, z / 1000f),
							distanceLabel(
								point.xCoordinate,
								point.yCoordinate,
								point.zCoordinate ?: 0
							),
							label.ifEmpty { " " }
						)
					}
				}
			glview?.setRulers(handle, rulers)
		} else {
			glview?.setRulers(0, emptyList())
		}
	}

	// Highlights the fake point, lists its real points with the hint selected, and shows the
	// spinner. The subscription skips the current selection and negative positions. Choosing the
	// hint, whose uuid is empty, does nothing. A real point restores the highlight, opens the
	// panel and is sent.
	private fun letUserChoosePoint(points: List<PointWithCoordinates>, fake: FakePoint) {
		// если пытаемся выбрать другую покрашенную fake-точку, сначала возвращаем цвет прошлой
		if (fake.id != currentRecoloredFakePointUuid) {
			returnStandardToLastRecolored()
		}
		// затем красим новую
		recolorToNonStandard(fake)
		setRealPointListWithHint(points)
		requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).setSelection(0)
		requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).visible = true
		with(requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d)) {
			itemSelections()
				.skipInitialValue()
				.filter { it >= 0 }
				.map { selectedItem }
				.map { it as SpinnerItem }
				.subscribe {
					if (it.uuid.isNotEmpty()) {
						returnStandardToLastRecolored()
						openLeftPanel()
						pointsChosenNotifier.accept(it.uuid)
					}
				}.bind()
		}
	}

	// Redraws the primitive with its computed color and stores the returned handle in place of the
	// old entry. With setRecoloredPoint true, the point first becomes the highlighted one, so it
	// turns black. Returns the new handle, or null without a GL view.
	private fun recolorToNonStandard(fake: FakePoint, setRecoloredPoint: Boolean = true): Int? {
		if (setRecoloredPoint) {
			currentRecoloredFakePointUuid = fake.id
		}
		val newHandle = glview?.recolorPrimitive(
			fake.toPrimitive(),
			ColorUtils.toCceColor(this.getColor(colorFromFakePoint(fake)))
		)
		listUuidByHandle.removeIf { it.uuid == fake.id }
		listUuidByHandle.add(UuidByHandle(newHandle, fake.id))
		return newHandle
	}

	// The highlight id is cleared before recoloring, because otherwise colorFromFakePoint would
	// still return black. Returns null when no current point has that id.
	private fun returnStandardToLastRecolored(): Int? {
		val fake = currentPoints.firstOrNull { it.id == currentRecoloredFakePointUuid } ?: return null
		currentRecoloredFakePointUuid = null
		return recolorToNonStandard(fake, false)
	}

	// The GL view is paused before the fragment itself.
	override fun onPause() {
		glview?.onPause()
		super.onPause()
	}

	// When the GL view survived, progress and the background cover are shown again. on3dLoaded is
	// what hides the cover.
	override fun onStart() {
		systemMessage.showProgress(glview != null)
		requireView().findViewById<FrameLayout>(R.id.backgroundContainer).visible = glview != null
		super.onStart()
	}

	// The spinner adapter is recreated on each resume and the zoom bar reset to 100. The GL view
	// resumes in a message posted 1 ms later on the main looper.
	override fun onResume() {
		super.onResume()
		pointsSpinnerAdapter = PointSpinnerAdapter(requireContext())
		requireView().findViewById<Spinner>(R.id.spinnerChoseRealPoint3d).adapter = pointsSpinnerAdapter
		requireView().findViewById<CustomSeekBar>(R.id.zoomBar).setScale(100)
		Handler(Looper.getMainLooper()).postDelayed({
			glview?.onResume()
		}, 1)
	}

	// Shows CloseDialogFragment only when no fragment carries CLOSE_DIALOG_TAG, and feeds its
	// response into cancelConfirmationRelay. executePendingTransactions commits the show at once,
	// so a render arriving right after finds the tag and adds no second dialog.
	private fun renderConfirmationDialog(subTaskName: String?) {
		requireActivity()
			.supportFragmentManager
			.findFragmentByTag(CLOSE_DIALOG_TAG)
			?: run {
				CloseDialogFragment
					.newInstance(subTaskName)
					.also {
						it.response().subscribe(cancelConfirmationRelay).bind()
						it.show(requireActivity().supportFragmentManager, CLOSE_DIALOG_TAG)
						requireActivity().supportFragmentManager
							.executePendingTransactions()
					}
			}
	}

	// Marks the view as destroyed and drops the GL view, so the next render builds a new one.
	override fun onDestroyView() {
		viewDestroyed = true
		glview = null
		super.onDestroyView()
	}

	// Tries the element's fragment links first. Only if none is in the model does it fall back to
	// the element itself.
	private fun renderElement(element: SelectedElementAndFragment) {
		val fragmentSelected = selectElementFragment(element)
		if (!fragmentSelected) {
			renderElementFragmentNotFound(element)
		}
	}

	// Turns each fragment link id into a CCE uuid: hex, zero-padded to 8 digits, plus -0000-0000,
	// in upper case. For example, 255 gives 000000FF-0000-0000. Each id with a positive handle is
	// added to the selection, and the result says whether any was found.
	private fun selectElementFragment(element: SelectedElementAndFragment): Boolean {
		var fragmentSelected = false
		element.elementFragment.fragmentLinksIds.map {
			it.toString(16)
				.padStart(8, '0')
				.plus("-0000-0000")
				.uppercase()
		}.forEach {
			glview?.objectHandleByUUID(it)?.let { handle ->
				if (handle > 0) {
					fragmentSelected = true
					glview?.addSelectionByHandle(handle)
				}
			}
		}
		return fragmentSelected
	}

	// If the element is found, a message reports the unattached fragment when a fragment id
	// exists. If even the element is missing, a dialog says so.
	private fun renderElementFragmentNotFound(element: SelectedElementAndFragment) {
		val elementSelected = selectElement(element)
		if (elementSelected) {
			if (element.elementFragment.fragmentId.isNotEmpty()) {
				systemMessage.send(getString(R.string.fragmentNotAttachedText, element.elementFragment.fragmentName))
			}
		} else {
			showDialogNotAttachedToView(element)
		}
	}

	// The message also names the fragment when a fragment id exists. The dialog has only an
	// acknowledging button.
	private fun showDialogNotAttachedToView(element: SelectedElementAndFragment) {
		val message = if (element.elementFragment.fragmentId.isNotEmpty()) {
			getString(
				R.string.fragmentAndElementNotAttachedText, element.elementFragment.fragmentName,
				element.element.elementName
			)
		} else {
			getString(R.string.elementNotAttachedText, element.element.elementName)
		}
		AlertDialog.Builder(requireContext())
			.setMessage(message)
			.setPositiveButton(R.string.yes) { _, _ -> }
			.setCancelable(true)
			.create()
			.show()
	}

	// Element link ids get a fixed 0000 prefix instead of padding, then -0000-0000, in upper case.
	// For example, 255 gives 0000FF-0000-0000. Found handles are added to the selection.
	private fun selectElement(element: SelectedElementAndFragment): Boolean {
		var elementSelected = false
		element.element.elementLinksIds.map {
			it.toString(16)
				.let {
					"0000$it-0000-0000"
				}
				.uppercase()
		}.forEach {
			glview?.objectHandleByUUID(it)?.let { handle ->
				if (handle > 0) {
					elementSelected = true
					glview?.addSelectionByHandle(handle)
				}
			}
		}
		return elementSelected
	}

	private fun hideOrOpenLeftPanel() {
		if (leftPanelOpen) hideLeftPanel()
		else openLeftPanel()
	}

	// Sets the points guideline to 0, the 3D guidelines to 0 and 0.85, and the arrow to point
	// right. Does nothing if the panel is already hidden.
	private fun hideLeftPanel() {
		if (leftPanelOpen) {
			requireView().findViewById<Guideline>(R.id.guidelineForPoints).setGuidelinePercent(0f)
			requireView().findViewById<Guideline>(R.id.guidelineFor3dRight).setGuidelinePercent(0.85f)
			requireView().findViewById<Guideline>(R.id.guidelineFor3dLeft).setGuidelinePercent(0f)
			requireView().findViewById<ImageView>(R.id.collapseControlsBtn).setImageResource(R.drawable.ic_right_arrow)
			leftPanelOpen = false
		}
	}
	// Sets the points guideline to 0.3, the 3D guidelines to 0.15 and 1, and the arrow to point
	// left. Does nothing if the panel is already open.
	private fun openLeftPanel() {
		if (!leftPanelOpen) {
			requireView().findViewById<Guideline>(R.id.guidelineForPoints).setGuidelinePercent(0.3f)
			requireView().findViewById<Guideline>(R.id.guidelineFor3dLeft).setGuidelinePercent(0.15f)
			requireView().findViewById<Guideline>(R.id.guidelineFor3dRight).setGuidelinePercent(1f)
			requireView().findViewById<ImageView>(R.id.collapseControlsBtn).setImageResource(R.drawable.ic_left_arrow)
			leftPanelOpen = true
		}
	}

	// Passes block the point scale: currentPointSize divided by the primitive normal size, or by 2
	// without a GL view. Size 3 with normal 1.5 gives 2. The value is also printed to standard
	// output.
	private fun <T> withScale(block: (Float) -> T): T {
		val basePointSize = glview?.primitiveNormalSize() ?: 2f
		return (currentPointSize / basePointSize).also { System.out.println("currentPointSize = $currentPointSize \nwithMinScale=$it") }.let(block)
	}

	companion object {
		/**
		 * Tag renderConfirmationDialog looks up to avoid showing a second close dialog.
		 */
		const val CLOSE_DIALOG_TAG = "close dialog tag"
		/**
		 * Passed to the zoom bar's changes stream in setZoomListener.
		 */
		private const val MIN_SCALE_ZOOM = 3
	}
}
