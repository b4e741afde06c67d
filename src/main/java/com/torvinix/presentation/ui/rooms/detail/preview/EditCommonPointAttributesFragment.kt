/*
 * Shows and edits the attributes of one point in an MVI screen: it draws an
 * EditCommonPointViewState and turns user edits into Rx streams that the presenter reads as
 * intents. Spinner, text and click streams come straight from widgets, while x and y go through
 * two relays that are fed both by the coordinate text fields and by the increase/reduce buttons.
 * render fills the spinners first, then selects and writes values, and changes a widget only when
 * its content differs from the state. Adapters are built in onAttach and attached in
 * onViewCreated, so both must run before render or any intent method that touches a spinner.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.common.EditCommonPointViewState
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.setTextIfNotEqualWithSelectionUpdate
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.withoutListening
import com.torvinix.presentation.presention.roomReview.point.common.EditCommonPointAttributesPresenter
import com.torvinix.presentation.presention.roomReview.point.common.EditCommonPointAttributesView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.view.FloatingActionButtonWithLastTouchEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import kotlin.Unit

class EditCommonPointAttributesFragment : MviBaseFragment<EditCommonPointAttributesView, EditCommonPointAttributesPresenter>(),
    EditCommonPointAttributesView {
    override val layoutRes = R.layout.common_point_fragment

    /**
     * Resolved from scope on first access, which happens only when the measure-type placeholder is
     * needed for a point not created on the device.
     */
    private val resourceRepository: ResourceRepository by lazy {
        scope.getInstance(ResourceRepository::class.java)
    }

    /**
     * Both adapters are lateinit and assigned in onAttach; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pointTypeAdapter: SpinnerAdapter
    private lateinit var measureTypeAdapter: SpinnerAdapter

    /**
     * Each relay merges two sources: parsed text edits from setCoordinatesTextListeners and the
     * button listeners that receive the relay. PublishRelay keeps no value, so anything accepted
     * before the presenter subscribes is lost.
     */
    private val xRelay = PublishRelay.create<Int>()
    private val yRelay = PublishRelay.create<Int>()

    override fun createPresenter(): EditCommonPointAttributesPresenter =
        scope.getInstance(EditCommonPointAttributesPresenter::class.java)

    /**
     * hide() gives the presenter a read-only Observable, so only this fragment can push values.
     */
    override fun xChangesIntent(): Observable<Int> = xRelay.hide()

    override fun yChangesIntent(): Observable<Int> = yRelay.hide()

    /**
     * itemSelections emits the current position on subscribe and may emit -1 when nothing is
     * selected; the filter drops that so getItem never gets a negative index.
     */
    override fun measureTypeChangesIntent(): Observable<MeasureType> =
        requireView().findViewById<Spinner>(R.id.measureTypeSpinner)
            .itemSelections()
            .filter { it >= 0 }
            .map { measureTypeAdapter.getItem(it) as MeasureType }

    /**
     * skipInitialValue drops the text present at subscription, so only later changes reach the
     * presenter.
     */
    override fun commentChangesIntent(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.commentEdit)
            .textChanges()
            .skipInitialValue()
            .map { it.toString() }

    /**
     * Same pattern as the measure spinner, with -1 for no selection filtered out before the
     * adapter lookup.
     */
    override fun typeChangesIntent(): Observable<PointType> =
        requireView().findViewById<Spinner>(R.id.pointTypeSpinner)
            .itemSelections()
            .filter { it != -1 }
            .map { pointTypeAdapter.getItem(it) as PointType }

    /**
     * A lone "+" typed into the height field is cleared and not forwarded; the setText("") then
     * emits "" which passes the filter, so the presenter sees an empty height instead of "+".
     */
    override fun heightChangesIntent(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.heightFromTheFloorEditText).textChanges().skipInitialValue()
            .map { it.toString() }
            .doOnNext {
                if (it == "+") requireView().findViewById<TextInputEditText>(R.id.heightFromTheFloorEditText).setText("")
            }
            .filter { it != "+" }

    override fun showElementIntent(): Observable<Unit> =
        requireView().findViewById<TextView>(R.id.showElement).clicks()

    /**
     * A state without a point renders nothing. Spinners are refilled before renderPoint so the
     * selection lookup searches the new items.
     */
    override fun render(state: EditCommonPointViewState) {
        val point = state.point ?: return
        renderPointTypesSpinner(state.pointTypes)
        renderMeasureTypesSpinner(state.measureTypes, point.createdOnDevice)
        renderPoint(point)
        // The link is shown only when the point has an element id and the state is not an
        // explication.
        requireView().findViewById<TextView>(R.id.showElement)
            .visible = point.elementId.isNotEmpty() && !state.isExplication

        //Редактировать можем только созданные на устройстве точки
        requireView().findViewById<Spinner>(R.id.pointTypeSpinner).isEnabled = point.createdOnDevice
        requireView().findViewById<TextInputEditText>(R.id.heightFromTheFloorEditText).isEnabled = point.createdOnDevice
    }

    /**
     * A "not chosen" entry with id "0" is always prepended at index 0. The adapter is rebuilt only
     * when it is empty or lacks some item of the new list; extra items already in it do not
     * trigger a rebuild.
     */
    private fun renderPointTypesSpinner(types: List<PointType>) {
        val typesList = types.toMutableList().also {
            it.add(0, PointType.NoPointType("0", getString(R.string.typeNotChosenForPoint)))
        }
        if (pointTypeAdapter.currentItems.containsAll(typesList) && !pointTypeAdapter.isEmpty) return
        requireView().findViewById<Spinner>(R.id.pointTypeSpinner).withoutListening {
            pointTypeAdapter.replace(typesList)
        }
    }

    /**
     * Unlike point types, the "not chosen" entry is added only for points not created on the
     * device, so a created point always selects a real measure type.
     */
    private fun renderMeasureTypesSpinner(types: List<MeasureType>, createdOnDevice: Boolean) {
        val typesList = types.toMutableList().also {
            if (!createdOnDevice)
                it.add(0, MeasureType.empty(resourceRepository.getTypeNotChosen()))
        }
        if (measureTypeAdapter.currentItems.containsAll(typesList) && !measureTypeAdapter.isEmpty) return
        requireView().findViewById<Spinner>(R.id.measureTypeSpinner).withoutListening {
            measureTypeAdapter.replace(typesList)
        }
    }

    /**
     * Visibility is switched first; measure type, comment and coordinates are written only for
     * created points, while height and type are written for every point.
     */
    private fun renderPoint(point: EditablePoint) {
        createdMode(point.createdOnDevice)
        if (point.createdOnDevice) renderForCreated(point)
        renderCommon(point)
    }

    private fun renderCommon(point: EditablePoint) {
        // A null height leaves whatever the field already shows.
        point.height?.let { heightText -> renderHeight(heightText.toString()) }
        renderPointType(point.type)
    }

    /**
     * setText fires the TextWatcher behind heightChangesIntent and moves the cursor, so writing
     * only on a difference keeps the state from echoing back as a new intent.
     */
    private fun renderHeight(height: String) {
        if (requireView().findViewById<TextInputEditText>(R.id.heightFromTheFloorEditText).text.toString() != height) requireView().findViewById<TextInputEditText>(
            R.id.heightFromTheFloorEditText
        )
            .setText(height)
    }

    private fun renderForCreated(point: EditablePoint) {
        renderMeasureType(point.measureTypeInPlan)
        renderCommentary(point.comment)
        renderCoordinates(point)
    }

    private fun renderPointType(pointType: PointType?) {
        // If the type is absent from the adapter, indexOfFirst yields -1 and that position is
        // passed on as is.
        if (requireView().findViewById<Spinner>(R.id.pointTypeSpinner).selectedItem as? PointType != pointType) {
            val pos = pointTypeAdapter.currentItems.indexOfFirst { it == pointType }
            requireView().findViewById<Spinner>(R.id.pointTypeSpinner).selectWithoutListen(pos)
        }
    }

    private fun renderMeasureType(measureTypeInPlan: MeasureType?) {
        if (requireView().findViewById<Spinner>(R.id.measureTypeSpinner).selectedItem as? MeasureType != measureTypeInPlan) {
            val pos = measureTypeAdapter.currentItems.indexOfFirst { it == measureTypeInPlan }
            requireView().findViewById<Spinner>(R.id.measureTypeSpinner).selectWithoutListen(pos)
        }
    }

    private fun renderCommentary(commentary: String) {
        if (requireView().findViewById<TextInputEditText>(R.id.commentEdit).text.toString() != commentary)
            requireView().findViewById<TextInputEditText>(R.id.commentEdit).setText(commentary)
        // The hint carries the comment length when there is text, e.g. "abc" formats the count
        // string with 3.
        val hintText = when (commentary.isEmpty()) {
            true -> getString(R.string.commentaryPointCreation)
            false -> getString(R.string.commentaryPointCreationWithCount, commentary.length)
        }
        if (requireView().findViewById<TextInputLayout>(R.id.commentLayout).hint != hintText) requireView().findViewById<TextInputLayout>(
            R.id.commentLayout
        ).hint = hintText
    }

    private fun renderCoordinates(point: EditablePoint) {
        // Coordinates are rendered as plain integer strings; the text change they cause feeds
        // xRelay and yRelay through setCoordinatesTextListeners.
        requireView().findViewById<TextInputEditText>(R.id.xEdit).setTextIfNotEqualWithSelectionUpdate(point.x.toString())
        requireView().findViewById<TextInputEditText>(R.id.yEdit).setTextIfNotEqualWithSelectionUpdate(point.y.toString())
    }

    /**
     * For points not created on the device the measure type, coordinate groups and comment are
     * hidden; the groups use GONE so they take no layout space.
     */
    private fun createdMode(created: Boolean) {
        requireView().findViewById<TextView>(R.id.measureTypeTv).visible = created
        requireView().findViewById<Spinner>(R.id.measureTypeSpinner).visible = created
        requireView().findViewById<ConstraintLayout>(R.id.xGroup).visibility = when (created) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        requireView().findViewById<ConstraintLayout>(R.id.yGroup).visibility = when (created) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        requireView().findViewById<TextInputLayout>(R.id.commentLayout).visible = created
    }

    /**
     * Text that is empty or not an integer maps to 0, e.g. "" or "-" sends 0 and "12" sends 12, so
     * the relays always receive a number.
     */
    private fun setCoordinatesTextListeners() {
        requireView().findViewById<TextInputEditText>(R.id.xEdit).textChanges().skipInitialValue()
            .map { it.toString().toIntOrNull() ?: 0 }
            .subscribe { xRelay.accept(it) }.bind()

        requireView().findViewById<TextInputEditText>(R.id.yEdit).textChanges().skipInitialValue()
            .map { it.toString().toIntOrNull() ?: 0 }
            .subscribe { yRelay.accept(it) }.bind()
    }

    /**
     * interval ticks every 100 ms on a background scheduler; observeOn moves each tick to the main
     * thread, which the view calls need. The nullable lookups let a missing button be skipped.
     */
    private fun initTimer() {
        Observable.interval(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe {
            requireView().findViewById<FloatingActionButtonWithLastTouchEvent?>(R.id.xIncrease)?.recountIfPressed()
            requireView().findViewById<FloatingActionButtonWithLastTouchEvent?>(R.id.xReduce)?.recountIfPressed()
            requireView().findViewById<FloatingActionButtonWithLastTouchEvent?>(R.id.yIncrease)?.recountIfPressed()
            requireView().findViewById<FloatingActionButtonWithLastTouchEvent?>(R.id.yReduce)?.recountIfPressed()
        }.bind()
    }

    /**
     * The last argument is true for the reduce buttons and false for the increase buttons, and
     * each pair shares its axis's edit field and relay. The polling timer is started after the
     * listeners are attached.
     */
    private fun setCoordinatesButtonsListeners() {
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xIncrease)
            .listenAndNotify(requireView().findViewById<TextInputEditText>(R.id.xEdit), xRelay, false)
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xReduce)
            .listenAndNotify(requireView().findViewById<TextInputEditText>(R.id.xEdit), xRelay, true)
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yIncrease)
            .listenAndNotify(requireView().findViewById<TextInputEditText>(R.id.yEdit), yRelay, false)
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yReduce)
            .listenAndNotify(requireView().findViewById<TextInputEditText>(R.id.yEdit), yRelay, true)
        initTimer()
    }

    private fun initSpinners() {
        requireView().findViewById<Spinner>(R.id.pointTypeSpinner).adapter = pointTypeAdapter
        requireView().findViewById<Spinner>(R.id.measureTypeSpinner).adapter = measureTypeAdapter
    }

    /**
     * requireContext is valid once super.onAttach has run, so the adapters exist before any view
     * callback.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        pointTypeAdapter = SpinnerAdapter(requireContext(), true)
        measureTypeAdapter = SpinnerAdapter(requireContext(), true)
    }

    /**
     * Spinners get their adapters before any listener is attached, so later item lookups resolve
     * against them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSpinners()
        setCoordinatesButtonsListeners()
        setCoordinatesTextListeners()
    }
}
