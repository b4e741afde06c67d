/*
 * Shows a searchable list of room points with controls to add IO or RO points, delete points, and
 * edit measures inline behind a save/cancel panel. User actions flow out through PublishRelays and
 * RxBinding streams that the presenter reads as intent observables. The presenter sends back a
 * SearchPointViewState, and render turns it into the list title, the list, the selection, the
 * adding controls and the measure panel. selectedPointId is shared with the list adapter through a
 * lambda, and the last measure keys feed the cancel dialog. onAttach must create pointAdapter
 * before onViewCreated or any intent method that reads its streams.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.itemSelections
import com.jakewharton.rxbinding2.widget.queryTextChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.EditPointRepositoryImpl
import com.torvinix.data.service.preview.SearchPointRepositoryImpl
import com.torvinix.data.service.preview.ro.EditRoDataRepositoryImpl
import com.torvinix.data.toothpick.qualifier.DefaultFaultChanged
import com.torvinix.domain.entity.common.SpinnerItemWithAddition
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState.PointAddingPermission
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState.PointAddingPermission.ADD_IO
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState.PointAddingPermission.ADD_RO
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState.PointAddingPermission.CAN_NOT_ADD
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState.PointAddingPermission.CHOOSE_WHAT_TO_ADD
import com.torvinix.domain.event.PointCreatingChannel.NewPoint
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.EditRoDataRepository
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.SearchPointRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.bindNewsWithName
import com.torvinix.presentation.extension.defaultManager
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.extension.uiThrottleFirst
import com.torvinix.presentation.presention.roomReview.point.PointSearchPresenter
import com.torvinix.presentation.presention.roomReview.point.PointSearchView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable
import toothpick.Scope
import toothpick.config.Module

class PointSearchFragment :
    MviBaseFragment<PointSearchView, PointSearchPresenter>(),
    PointSearchView {

    /**
     * Builds three spinner items from the string resources: IO, RO and a text-only entry. The
     * third entry's addition throws, so only indexes 0 and 1 may ever be read; listenSpinner
     * filters for that. The list is lazy because getString needs an attached context.
     */
    private val pointTypesForAdding by lazy {
        val itemNameResIds = listOf(R.string.pointIo, R.string.pointRo, R.string.add_point_text)
        listOf<() -> NewPoint>(
            /**IO point adding*/
            { NewPoint.IO },
            /**RO point adding*/
            { NewPoint.RO },
            /**Just text*/
            { throw IllegalArgumentException("Should not be called") }
        ).mapIndexed { index: Int, invokePointType: () -> NewPoint ->
            object : SpinnerItemWithAddition<NewPoint> {
                override val uuid = getString(itemNameResIds[index])
                override val name = getString(itemNameResIds[index])
                override val addition: NewPoint
                    get() = invokePointType()
            }
        }
    }

    private lateinit var addNewPointAdapter: SpinnerAdapter
    private lateinit var pointAdapter: PointListAdapter

    /**
     * Each relay is exposed to the presenter through hide(), so callers can subscribe but cannot
     * push values.
     */
    private val deleteIntent = PublishRelay.create<EditablePoint>()
    private val resumeIntent = PublishRelay.create<Unit>()

    private val createPointRelay = PublishRelay.create<NewPoint>()
    private val cancelMeasuresRelay = PublishRelay.create<Unit>()
    private val saveMeasuresRelay = PublishRelay.create<Unit>()

    override fun deleteIntent(): Observable<EditablePoint> = deleteIntent.hide()

    /**
     * Needs the view to exist. Clicks are debounced by 300 ms, so several rapid toggles reach the
     * presenter as one intent.
     */
    override fun showOrHideIntent(): Observable<Unit> = RxView
        .clicks(
            requireView().findViewById(R.id.showAllPointsCheckbox)
        )
        .map { Unit }
        .uiDebounce(300)

    override fun resumeIntent(): Observable<Unit> = resumeIntent.hide()

    override fun createPointIntent(): Observable<NewPoint> = createPointRelay.hide()
    /**
     * Reads the adapter created in onAttach. Normalises the decimal comma in the second value and
     * leaves the first unchanged, e.g. ("a", "1,5") becomes ("a", "1.5").
     */
    override fun editMeasureIntent(): Observable<Pair<String, String>> = pointAdapter.measureEdit
        .map {
            it.first to it.second.replace(',', '.')
        }

    override fun cancelMeasuresIntent(): Observable<Unit> = cancelMeasuresRelay.hide()
    override fun saveMeasuresIntent(): Observable<Unit> = saveMeasuresRelay.hide()

    override val layoutRes: Int = R.layout.fragment_point_search


    override fun createPresenter(): PointSearchPresenter = scope.getInstance(PointSearchPresenter::class.java)

    /**
     * Adds the fragment's own repository bindings to the scope after the base modules, so the
     * presenter resolved in createPresenter can get them. MviEditedDataSource and
     * EditRoDataRepository are both bound to EditRoDataRepositoryImpl.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(
            object : Module() {
                init {
                    bind(SearchPointRepository::class.java)
                        .to(SearchPointRepositoryImpl::class.java)
                        .singleton()

                    bind(EditRoDataRepository::class.java)
                        .to(EditRoDataRepositoryImpl::class.java)
                        .singleton()

                    bind(EditPointRepository::class.java)
                        .to(EditPointRepositoryImpl::class.java)
                        .singleton()

                    bind(MeasureEditedDataSource::class.java)
                        .to(EditRoDataRepositoryImpl::class.java)
                        .singleton()

                    bindNewsWithName<Unit>(DefaultFaultChanged::class.java.name)

                }
            }
        )
    }

    /**
     * The order matters. Pending edits are cleared first when the state asks for it. The list is
     * replaced only while there are no unsaved measure changes, so values being typed are not
     * overwritten. The checkbox shows the inverse of showAllPoints.
     */
    override fun render(state: SearchPointViewState) {
        renderListTitle(state.points)
        if (state.clearMeasures) pointAdapter.cancelMeasures()
        if (!state.hasMeasureChanges) setPoints(state.points, state.measures)
        requireView().findViewById<CheckBox>(R.id.showAllPointsCheckbox).isChecked = !state.showAllPoints
        if (state.userExecutePreoTask) {
            requireView().findViewById<CheckBox>(R.id.showAllPointsCheckbox)
                .buttonDrawable = ContextCompat.getDrawable(requireContext(),
                R.drawable.ic_visibility_gray_24dp)
        }

        setSelected(state.selectedPointId)
        setupPointAdding(state.creatingPermission, state.shouldShowNoLinkDialog, state.roomNumber)
        if (state.isRO) setupMeasureFaultButton(state.measures.isNotEmpty())
        // Kept only so the cancel dialog can report how many measures would be discarded.
        measures = state.measures.keys
        setupMeasureChangesPanel(state.measures)
    }

    /**
     * The panel is visible only while edited measures exist. The badge is attached in a post
     * callback so the save button has been laid out first. The view? lookup makes the callback do
     * nothing if the view is gone by then. With 3 edited values, the badge shows 3.
     */
    private fun setupMeasureChangesPanel(measures: HashMap<String, String>) {
        val measureChangesControlPanel =
            requireView().findViewById<FrameLayout>(R.id.measureChangesControlPanel)
        measureChangesControlPanel.isVisible = measures.isNotEmpty()

        requireView().findViewById<TextView>(R.id.saveButton).post {
            (
                view?.findViewById(R.id.measureChangesControlPanel)
                    as FrameLayout?
                )?.run {
                    val badgeDrawable = BadgeDrawable.create(requireContext()).apply {
                        number = measures.size
                        backgroundColor = ContextCompat.getColor(requireContext(),
                            R.color.blueTextColor)
                        badgeTextColor = ContextCompat.getColor(requireContext(), R.color.white)
                    }
                    BadgeUtils
                        .attachBadgeDrawable(
                            badgeDrawable,
                            requireView().findViewById<TextView>(R.id.saveButton),
                            this
                        )
                }
        }
    }

    private val systemMessage by lazy { scope.getInstance(SystemMessage::class.java) }

    /**
     * The flag tells whether unsaved measures exist. If so, the click only shows a toast;
     * otherwise it opens the default-fault dialog with this scope's name.
     * executePendingTransactions runs the show transaction at once instead of later.
     */
    private fun setupMeasureFaultButton(measures: Boolean) {
        requireView().findViewById<ImageView>(R.id.setDefaultMeasureFault).apply {
            isVisible = true
            setOnClickListener {
                if (measures) {
                    systemMessage.send(getString(R.string.has_unsaved_measures_toast))
                } else {
                    DefaultMeasureFaultFragment.newInstance(scope.name.toString())
                        .show(requireActivity().supportFragmentManager, null)
                }
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
        }
    }

    /**
     * Only points in the issue context are counted. Example: 4 such points with 3 performed gives
     * a title built from 3 and 4. With none in context, the title has no count.
     */
    private fun renderListTitle(points: List<EditablePoint>) {
        val inIssueContextPointsCount = points.count { it.isInIssueContext }
        val completedPointsPerformedCount = points.count { it.isInIssueContext && it.isPointPerformed }
        requireView().findViewById<TextView>(R.id.pointsListTitle).text = if (inIssueContextPointsCount > 0) getString(R.string.points_text_with_count, completedPointsPerformedCount, inIssueContextPointsCount)
        else getString(R.string.points_text)
    }

    private fun setupPointAdding(pointAdding: PointAddingPermission, hasLink: Boolean?, roomNumber: String) {
        when (pointAdding) {
            CHOOSE_WHAT_TO_ADD -> setupPointAddingSpinner()
            ADD_RO -> setupPointAddingButton(pointAdding, hasLink, roomNumber)
            ADD_IO -> setupPointAddingButton(pointAdding, hasLink, roomNumber)
            CAN_NOT_ADD -> hidePointCreation()
        }
    }

    private fun hidePointCreation() {
        requireView().findViewById<ImageView>(R.id.addPointButton).visible = false
        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).visible = false
    }

    /**
     * A null link flag returns early and leaves both controls as they were. With a link, the point
     * is created at once; without one, the user must first confirm a dialog that names the room.
     */
    private fun setupPointAddingButton(pointAdding: PointAddingPermission, hasLink: Boolean?, roomNumber: String) {
        if (hasLink == null) return
        requireView().findViewById<ImageView>(R.id.addPointButton).visible = true
        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).visible = false
        val pointType = pointAdding.typeFromPermissionForButton()
        requireView().findViewById<ImageView>(R.id.addPointButton).setOnClickListener {
            if (hasLink) addPoint(pointType)
            else showDialogAddPointWithoutLink(pointType, roomNumber)
        }
    }

    private fun showDialogAddPointWithoutLink(pointType: NewPoint, roomNumber: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.agreementDialogTitle)
            .setMessage(getString(R.string.hasNotLinkForExplicationDialogText, roomNumber))
            .setCancelable(false)
            .setPositiveButton(R.string.accept) { _, _ -> addPoint(pointType) }
            .setNegativeButton(R.string.cancelCaps) { _, _ -> }
            .create()
            .show()
    }

    /**
     * Clears the selection with an empty id before emitting the creation intent. An empty id never
     * triggers a scroll in setSelected.
     */
    private fun addPoint(pointType: NewPoint) {
        selectPointRelay.accept("")
        createPointRelay.accept(pointType)
    }

    /**
     * Valid only for ADD_RO and ADD_IO. setupPointAdding routes just those two permissions here.
     */
    private fun PointAddingPermission.typeFromPermissionForButton(): NewPoint = when (this) {
        ADD_RO -> NewPoint.RO
        ADD_IO -> NewPoint.IO
        else -> throw IllegalArgumentException("should not be used for this type of permission $this")
    }

    /**
     * Builds a new adapter on every render with this permission. It then selects the position
     * equal to the adapter count without firing the selection listener, so no point is created.
     */
    private fun setupPointAddingSpinner() {
        requireView().findViewById<ImageView>(R.id.addPointButton).visible = false
        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).visible = true

        addNewPointAdapter = SpinnerAdapter(requireContext(), false, true, pointTypesForAdding)
        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).adapter = addNewPointAdapter

        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).selectWithoutListen(addNewPointAdapter.count)
    }

    /**
     * skipInitialValue drops the value sent on subscription, and skip(1) also ignores the next
     * reported selection. The filter keeps indexes 0 and 1, so the text item whose addition throws
     * is never mapped.
     */
    private fun listenSpinner() = requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint)
        .itemSelections()
        .skipInitialValue()
        .skip(1)
        .filter { it < 2 }
        .map { pointTypesForAdding[it] }
        .subscribe {
            selectPointRelay.accept("")
            createPointRelay.accept(it.addition)
        }
        .bind()

    /**
     * Read by the adapter through the lambda passed in onAttach, so the adapter always sees the
     * latest selection.
     */
    private var selectedPointId = ""

    private var measures = setOf<String>()

    private fun setSelected(id: String) {
        selectedPointId = id
        if (id.isNotEmpty()) scrollToSelected()
    }

    /**
     * Scrolls only while the fragment is resumed. A negative position means no matching point, and
     * nothing scrolls. The scroll is posted, and the view? lookup skips it if the view has been
     * destroyed in the meantime.
     */
    private fun scrollToSelected() {
        if (!isResumed) return
        val pointIndex = pointAdapter.getItemPosition {
            it.id == selectedPointId
        }
        if (pointIndex >= 0) {
            requireView().findViewById<RecyclerView>(R.id.pointRecycler).post {
                view?.findViewById<RecyclerView>(R.id.pointRecycler)?.smoothScrollToPosition(pointIndex)
            }
        }
    }

    /**
     * pointAdapter already exists from onAttach. The spinner gets its adapter and starting
     * position before listenSpinner subscribes, which is why that stream skips its first values.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addNewPointAdapter = SpinnerAdapter(requireContext(), false, true, pointTypesForAdding)
        requireView().findViewById<RecyclerView>(R.id.pointRecycler).defaultManager().adapter = pointAdapter
        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).adapter = addNewPointAdapter
        requireView().findViewById<Spinner>(R.id.spinnerAddNewPoint).setSelection(addNewPointAdapter.count)
        listenSpinner()
        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            confirmCancelSavingMeasures()
        }
        requireView().findViewById<TextView>(R.id.saveButton).setOnClickListener {
            saveMeasuresRelay.accept(Unit)
        }
    }

    /**
     * The count in the message comes from the measures stored by the last render. Yes emits the
     * cancel intent; No only closes the dialog.
     */
    private fun confirmCancelSavingMeasures() {
        AlertDialog
            .Builder(requireContext())
            .setMessage(getString(R.string.confirm_cancel_measures_message, measures.size.toString()))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                cancelMeasuresRelay.accept(Unit)
            }.setNegativeButton(getString(R.string.no)) { _, _ -> }
            .create()
            .show()
    }

    /**
     * Throttled to one event per second, so a double tap on delete opens only one confirmation
     * dialog.
     */
    private fun deletedPointFromAdapterListener() {
        pointAdapter.pointDeleted
            .uiThrottleFirst(1000)
            .subscribe {
                deletePointDialog(it)
            }.bind()
    }

    /**
     * The delete intent is emitted only after the user accepts. The dialog cannot be dismissed
     * without choosing a button.
     */
    private fun deletePointDialog(point: EditablePoint) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.agreementDialogTitle))
            .setMessage(getString(R.string.pleaseApprovePointDeleting))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.acceptBigLetters)) { _, _ ->
                deleteIntent.accept(point)
            }
            .setNegativeButton(getString(R.string.cancel_save_vector)) { _, _ -> }
            .create()
            .show()
    }

    /**
     * Hands both the points and the edited measures to the adapter, then forces a full rebind with
     * notifyDataSetChanged.
     */
    private fun setPoints(list: List<EditablePoint>, measures: HashMap<String, String>) {
        pointAdapter.submitList(list, measures)
        pointAdapter.notifyDataSetChanged()
    }

    override fun selectPointIntent(): Observable<String> = selectPointRelay.hide()

    /**
     * Each edit also marks the edited point as selected. This side effect runs only while the
     * presenter is subscribed.
     */
    override fun editPointIntent(): Observable<EditablePoint> =
        pointAdapter.pointEdit.doOnNext {
            selectPointRelay.accept(it.id)
        }

    /**
     * Emits every change to the query text after subscription; skipInitialValue drops the text
     * present when subscribing.
     */
    override fun searchIntent(): Observable<String> = requireView().findViewById<SearchView>(R.id.searchView)
        .queryTextChanges()
        .skipInitialValue()
        .map { it.toString() }

    /**
     * Declared after its uses but set when the fragment is constructed, so it exists before any
     * callback or intent method runs.
     */
    private val selectPointRelay = PublishRelay.create<String>()

    /**
     * The adapter is created here, before the view exists, because the intent methods and render
     * read its streams. The lambda hands the adapter the current selectedPointId each time it is
     * called.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        pointAdapter = PointListAdapter(context) { selectedPointId }
        deletedPointFromAdapterListener()
        pointAdapter.pointSelected
            .subscribe {
                selectPointRelay.accept(it)
            }.bind()
    }

    /**
     * Sends a resume intent every time the fragment resumes. scrollToSelected only works while the
     * fragment is resumed.
     */
    override fun onResume() {
        super.onResume()
        resumeIntent.accept(Unit)
    }

}
