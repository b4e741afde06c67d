/*
 * Shows a form for creating one point and connects it to a presenter in the MVI style. User input
 * reaches the presenter through Observables: some come from PublishRelay fields and some come
 * straight from RxBinding streams on the views. State comes back through render(). render() also
 * sets the activated flag, which decides whether closing the form asks for confirmation. The
 * spinner adapters are created in onAttach and must exist before onViewCreated attaches them and
 * before any render or spinner stream runs. Each render* helper writes to a view only when its
 * value differs, so user edits are not overwritten or echoed back.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.creation

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.creation.PointRoCreationRepositoryImpl
import com.torvinix.data.service.uuids.GAMMA_OBJECT_UUID
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointRoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.repository.points.PointRoCreationRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.creation.PointCreationRoPresenter
import com.torvinix.presentation.presention.roomReview.creation.PointCreationRoView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.view.FloatingActionButtonWithLastTouchEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import toothpick.Scope
import toothpick.config.Module
import java.util.concurrent.TimeUnit

class PointCreationRoFragment : MviBaseFragment<PointCreationRoView, PointCreationRoPresenter>(),
    PointCreationRoView {

    /**
     * The layout resource that MviBaseFragment inflates for this screen.
     */
    override val layoutRes: Int
        get() = R.layout.fragment_radiation_point_creating

    //Setup dependencies
    override fun createPresenter(): PointCreationRoPresenter {
        // The presenter comes from the Toothpick scope, so its dependencies are resolved from the
        // modules installed on that scope.
        return scope.getInstance(PointCreationRoPresenter::class.java)
    }

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        // Binds the repository interface to its implementation as a singleton within this
        // fragment's scope, so every injection in the scope shares one instance.
        scope.installModules(
            object : Module() {
                init {
                    bind(PointRoCreationRepository::class.java).to(
                        PointRoCreationRepositoryImpl::class.java
                    ).singleton()
                }
            })
    }

    /**
     * PublishRelay keeps no values, so a close requested before the presenter subscribes is lost.
     */
    override fun closeIntent(): Observable<Unit> = closeRelay.hide()
    private val closeRelay: PublishRelay<Unit> = PublishRelay.create()

    /**
     * Gets values both from typed text in the X field and from the increase and reduce buttons
     * wired in setCoordinatesButtonsListeners.
     */
    override fun xCoordinateChanges(): Observable<Int> = xRelay.hide()
    private val xRelay: PublishRelay<Int> = PublishRelay.create()


    override fun yCoordinateChanges(): Observable<Int> = yRelay.hide()
    private val yRelay: PublishRelay<Int> = PublishRelay.create()

    /**
     * Besides rendering, this stores whether a point exists, and setCloseButtonListener reads that
     * to decide whether to confirm closing.
     */
    override fun render(state: PointCreationRoViewState) {
        activated = state.point != null

        // With no point, setEnabled() runs with its default of false, which locks the inputs and
        // shows the tap hint; with a point, renderPoint enables them.
        state.point?.let {
            renderPoint(it)
        } ?: setEnabled()

        // The spinners are refreshed on every state, whether or not a point exists.
        renderPointTypesSpinner(state.pointTypesList)
        renderMeasureTypesSpinner(state.measuresList)
    }

    /**
     * requireView() throws if this is called before the view exists or after it is destroyed; the
     * same holds for the other intent streams.
     */
    override fun savePoint(): Observable<Unit> =
        requireView().findViewById<TextView>(R.id.savePointCreation).clicks()

    // A lone "+" is cleared from the field and never emitted
    override fun heightChanges(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.inputPointHeightEditTextPointCreation).textChanges()
            .skipInitialValue().map { it.toString() }.doOnNext {
                // Clearing the field fires the text watcher again, so an empty string follows
                // through this same stream.
                if (it == "+")
                    requireView().findViewById<TextInputEditText>(R.id.inputPointHeightEditTextPointCreation).setText("")
            }.filter{ it != "+" }

    /**
     * skipInitialValue stops the text already in the field at subscription from being sent as a
     * change.
     */
    override fun commentaryChanges(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.inputCommentaryEditTextPointCreation).textChanges()
            .skipInitialValue().map { it.toString() }

    /**
     * itemSelections emits -1 when nothing is selected, and the filter drops it before getItem is
     * called; ofType passes on only MeasureType items.
     */
    override fun measureInPlanChanges(): Observable<MeasureType> =
        requireView().findViewById<Spinner>(R.id.spinnerMeasureInPlanPointCreation).itemSelections()
            .filter { it >= 0 }.map { measureTypeAdapter.getItem(it) }.ofType(MeasureType::class.java)

    override fun pointTypeChanges(): Observable<PointType> =
        requireView().findViewById<Spinner>(R.id.spinnerTypePointCreation).itemSelections()
            .filter { it >= 0 }.map { pointTypeAdapter.getItem(it) }.ofType(PointType::class.java)


    /**
     * A placeholder is always put at index 0, so the real types start at position 1; its label
     * says whether any types exist at all.
     */
    private fun renderPointTypesSpinner(list: List<PointType>) {
        val realList = list.toMutableList()
        if (realList.isEmpty()) realList.add(
            0, PointType("", getString(R.string.nonePointType))
        )
        else realList.add(
            0, PointType(
                "",
                getString(R.string.nonePointTypeSet)
            )
        )

        // The adapter is replaced only if it is empty or lacks an item of the new list. For
        // example, current [placeholder, A, B] and new [placeholder, A] give no replace, so the
        // current selection stays.
        if (!pointTypeAdapter.currentItems.containsAll(realList) ||
            pointTypeAdapter.isEmpty()
        ) pointTypeAdapter.replace(realList)
    }

    /**
     * Unlike point types, the measure list gets a placeholder only when it is empty.
     */
    private fun renderMeasureTypesSpinner(list: List<MeasureType>) {
        val realList = list.toMutableList()
        if (realList.isEmpty())
            realList.add(
                0, MeasureType("", getString(R.string.noneMeasureType))
            )

        if (!measureTypeAdapter.currentItems.containsAll(realList) ||
            measureTypeAdapter.isEmpty()
        ) {
            measureTypeAdapter.replace(realList)

            // After a real replace, the measure spinner is preselected on the item matching
            // GAMMA_OBJECT_UUID when one exists; later renders keep the user's choice.
            val defaultPos = measureTypeAdapter.currentItems.indexOfFirst { it.uuid == GAMMA_OBJECT_UUID }
            // indexOfFirst returns -1 when no item matches, and that case leaves the selection
            // unchanged.
            if(defaultPos >= 0)
                requireView().findViewById<Spinner>(R.id.spinnerMeasureInPlanPointCreation).setSelection(defaultPos)
        }
    }

    /**
     * Enabling comes first, then the save button follows point.canSave; a null measure type,
     * height or point type leaves that control as it is.
     */
    private fun renderPoint(point: PointRoCreation) {
        setEnabled(true)
        showSaveButton(point.canSave)
        point.measureTypePlan?.let {
            renderMeasureType(it)
        }
        point.height?.let {
            renderHeight(it.toString())
        }
        point.pointType?.let {
            renderPointType(it)
        }
        renderCommentary(point.comment)
        renderCoordinates(point)
    }

    /**
     * toInt() drops the fractional part, so an x of 12.7 is shown as "12".
     */
    private fun renderCoordinates(point: PointRoCreation) {
        val newX = point.x.toInt().toString()
        val newY = point.y.toInt().toString()

        // Writing only when the text differs stops a render from resetting the cursor while the
        // user types; after a write the cursor goes to the end.
        if(requireView().findViewById<TextInputEditText>(R.id.xCoordinateEditText).text.toString() != newX){
            requireView().findViewById<TextInputEditText>(R.id.xCoordinateEditText).setText(newX)
            requireView().findViewById<TextInputEditText>(R.id.xCoordinateEditText).setSelection(newX.length)
        }

        if(requireView().findViewById<TextInputEditText>(R.id.yCoordinateEditText).text.toString() != newY){
            requireView().findViewById<TextInputEditText>(R.id.yCoordinateEditText).setText(newY)
            requireView().findViewById<TextInputEditText>(R.id.yCoordinateEditText).setSelection(newY.length)
        }
    }

    /**
     * The commentary field is updated only when its text differs from the state, so typing is not
     * interrupted.
     */
    private fun renderCommentary(comment: String) {
        if (requireView().findViewById<TextInputEditText>(R.id.inputCommentaryEditTextPointCreation).text.toString() != comment) {
            requireView().findViewById<TextInputEditText>(R.id.inputCommentaryEditTextPointCreation).setText(comment)
        }

        // An empty comment uses the plain hint; otherwise the hint is formatted with the length,
        // so "abc" gives a count of 3.
        val hint =
            if (comment.isEmpty()) getString(R.string.commentaryPointCreation)
            else getString(
                R.string.commentaryPointCreationWithCount,
                comment.length
            )

        // The hint is set only when it changes, which avoids redundant updates to the layout.
        if (requireView().findViewById<TextInputLayout>(R.id.inputCommentaryPointCreation).hint != hint)
            requireView().findViewById<TextInputLayout>(R.id.inputCommentaryPointCreation).hint =
                hint

    }

    /**
     * Reselects only when the spinner's current item differs; comparison uses the equality of
     * PointType.
     */
    private fun renderPointType(selected: PointType) {
        val current =
            requireView().findViewById<Spinner>(R.id.spinnerTypePointCreation).selectedItem as? PointType

        if (current != selected) {
            val pos = pointTypeAdapter.currentItems.indexOfFirst { it == selected }
            requireView().findViewById<Spinner>(R.id.spinnerTypePointCreation).setSelection(pos)
        }
    }

    /**
     * Same guard as the coordinates: write only on a difference, then put the cursor after the
     * last character.
     */
    private fun renderHeight(height: String) {
        if (requireView().findViewById<TextInputEditText>(R.id.inputPointHeightEditTextPointCreation).text.toString() != height) {
            requireView().findViewById<TextInputEditText>(R.id.inputPointHeightEditTextPointCreation).setText(height)
            requireView().findViewById<TextInputEditText>(R.id.inputPointHeightEditTextPointCreation).setSelection(height.length)
        }
    }

    /**
     * Mirrors renderPointType for the measure spinner, using the equality of MeasureType.
     */
    private fun renderMeasureType(selected: MeasureType) {
        val current =
            requireView().findViewById<Spinner>(R.id.spinnerMeasureInPlanPointCreation).selectedItem as? MeasureType

        if (current != selected) {
            val pos = measureTypeAdapter.currentItems.indexOfFirst { it == selected }
            requireView().findViewById<Spinner>(R.id.spinnerMeasureInPlanPointCreation).setSelection(pos)
        }
    }

    private fun showSaveButton(canSave: Boolean) {
        requireView().findViewById<TextView>(R.id.savePointCreation).visible = canSave }

    /**
     * Disabling also hides the save button; enabling leaves the save button's visibility to the
     * caller, which renderPoint sets next from canSave.
     */
    private fun setEnabled(enabled: Boolean = false) {
        if (!enabled) showSaveButton(false)
        requireView().findViewById<Spinner>(R.id.spinnerMeasureInPlanPointCreation).isEnabled = enabled
        requireView().findViewById<Spinner>(R.id.spinnerTypePointCreation).isEnabled = enabled
        requireView().findViewById<TextInputLayout>(R.id.inputPointHeightPointCreation).isEnabled = enabled
        requireView().findViewById<TextInputLayout>(R.id.inputCommentaryPointCreation).isEnabled = enabled
        requireView().findViewById<TextInputLayout>(R.id.inputPointCoordinateX_PointCreation).isEnabled = enabled
        requireView().findViewById<TextInputLayout>(R.id.inputPointCoordinateY_PointCreation).isEnabled = enabled

        // The four step buttons are visible only while editing is allowed.
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xCoordinateIncrease).visible = enabled
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yCoordinateIncrease).visible = enabled
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xCoordinateReduce).visible = enabled
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yCoordinateReduce).visible = enabled

        // The alert image and the hint are shown in exactly the opposite case to the inputs, that
        // is, only while no point exists.
        requireView().findViewById<ImageView>(R.id.allertImageYouStillDidNotTapExplication).visible = !enabled
        requireView().findViewById<TextView>(R.id.hintTapExplicationPointCreation).visible = !enabled
    }

    /**
     * Created in onAttach; pointTypeChanges and the render helpers read it by position.
     */
    private lateinit var pointTypeAdapter: SpinnerAdapter

    /**
     * Created in onAttach with the extra true flag; measureInPlanChanges and the render helpers
     * read it by position.
     */
    private lateinit var measureTypeAdapter: SpinnerAdapter

    /**
     * Order matters here: setCoordinatesButtonsListeners also starts the polling timer, and all
     * four setup steps need the inflated view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCloseButtonListener()
        setupSpinners()
        setCoordinatesButtonsListeners()
        setCoordinatesTextListeners()
    }

    /**
     * Text that does not parse as an Int is sent as 0, so "", "-" and "12a" all give 0.
     */
    private fun setCoordinatesTextListeners(){
        bind(
            requireView().findViewById<TextInputEditText>(R.id.xCoordinateEditText).textChanges().skipInitialValue()
                .map { it.toString().toIntOrNull() ?: 0 }
                .subscribe { xRelay.accept(it) }
        )
        bind(
            requireView().findViewById<TextInputEditText>(R.id.yCoordinateEditText).textChanges().skipInitialValue()
                .map { it.toString().toIntOrNull() ?: 0 }
                .subscribe { yRelay.accept(it) }
        )
    }

    /**
     * Every 100 ms, on the main thread, calls recountIfPressed on each of the four step buttons.
     */
    private fun initTimer(){
        bind(
            Observable.interval(100L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xCoordinateIncrease)?.let {event ->
                        event.recountIfPressed()
                    }
                    requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xCoordinateReduce)?.let {event ->
                        event.recountIfPressed()
                    }
                    requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yCoordinateIncrease)?.let {event ->
                        event.recountIfPressed()
                    }
                    requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yCoordinateReduce)?.let {event ->
                        event.recountIfPressed()
                    }
                }
        )
    }
    /**
     * Each button gets its axis field and relay; the last argument is true for the two reduce
     * buttons and false for the two increase buttons.
     */
    private fun setCoordinatesButtonsListeners(){
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xCoordinateIncrease).listenAndNotify(
            requireView().findViewById<TextInputEditText>(R.id.xCoordinateEditText),
            xRelay,
            false
        )
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.xCoordinateReduce).listenAndNotify(
            requireView().findViewById<TextInputEditText>(R.id.xCoordinateEditText),
            xRelay,
            true
        )
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yCoordinateIncrease).listenAndNotify(
            requireView().findViewById<TextInputEditText>(R.id.yCoordinateEditText),
            yRelay,
            false
        )
        requireView().findViewById<FloatingActionButtonWithLastTouchEvent>(R.id.yCoordinateReduce).listenAndNotify(
            requireView().findViewById<TextInputEditText>(R.id.yCoordinateEditText),
            yRelay,
            true
        )

        // The timer starts only after all four buttons are wired.
        initTimer()
    }

    /**
     * The adapters must already exist, which onAttach ensures because it runs before
     * onViewCreated.
     */
    private fun setupSpinners() {
        requireView().findViewById<Spinner>(R.id.spinnerMeasureInPlanPointCreation).adapter = measureTypeAdapter
        requireView().findViewById<Spinner>(R.id.spinnerTypePointCreation).adapter = pointTypeAdapter
    }

    /**
     * requireContext() is available here because super.onAttach has already run; the measure
     * adapter is the only one given true.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        measureTypeAdapter = SpinnerAdapter(requireContext(), true)
        pointTypeAdapter = SpinnerAdapter(requireContext())
    }

    /**
     * Set in render to whether the state holds a point.
     */
    private var activated: Boolean = false

    /**
     * With no point, the close goes straight to closeRelay. Otherwise a dialog that cannot be
     * dismissed asks first, and only "yes" sends the close.
     */
    private fun setCloseButtonListener() {
        requireView().findViewById<TextView>(R.id.cancelPointCreation).setOnClickListener {
            if (!activated) closeRelay.accept(Unit)
            else AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.areYouSureToClose)).setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ ->
                    closeRelay.accept(Unit)
                }
                .setNegativeButton(R.string.no) { _, _ -> }.create().show()
        }
    }
}
