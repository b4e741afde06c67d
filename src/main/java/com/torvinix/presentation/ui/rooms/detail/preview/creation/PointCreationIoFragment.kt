/*
 * A point-creation form lets the user set a height, a point type, a comment and x/y coordinates,
 * and it does so as an MVI view: the save clicks, the close action and the edits to each field go
 * to PointCreationIoPresenter as Observables, and the presenter sends PointCreationIoViewState
 * back through render. Coordinate edits from the text fields and from the increase/reduce buttons
 * are merged into the same relays. The activated flag is set by render and read by the cancel
 * button. pointTypeAdapter is created in onAttach, attached in onViewCreated and filled by render.
 * Each field renderer compares the current text before writing, so that echoing a value back does
 * not rewrite a field the user is typing in.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.creation

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.creation.PointIoCreationRepositoryImpl
import com.torvinix.data.service.uuids.POINT_IO_DEFECT_TYPE_UUID
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationIoViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.points.PointIoCreationRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.creation.PointCreationIoPresenter
import com.torvinix.presentation.presention.roomReview.creation.PointCreationIoView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_io_point_creation.*
import toothpick.Scope
import toothpick.config.Module
import java.util.concurrent.TimeUnit

class PointCreationIoFragment : MviBaseFragment<PointCreationIoView, PointCreationIoPresenter>(), PointCreationIoView {
    override val layoutRes = R.layout.fragment_io_point_creation

    /**
     * This is lazy, so the repository is only taken from the scope the first time it is used,
     * which is when renderPoint asks for the "type not chosen" value.
     */
    private val resourceRepository: ResourceRepository by lazy { scope.getInstance(ResourceRepository::class.java) }


    override fun createPresenter(): PointCreationIoPresenter {
        // The presenter is resolved from the same scope in which installModules binds
        // PointIoCreationRepository to its implementation as a singleton.
        return scope.getInstance(PointCreationIoPresenter::class.java)
    }

    override fun savePoint(): Observable<Unit> {
        // The save intent is the raw clicks on the button; showSaveButton decides whether the
        // button is visible at all.
        return savePointCreationIO.clicks()
    }

    /**
     * The cancel listener emits into this relay either at once or after confirmation, and hide()
     * exposes it only as an Observable.
     */
    private val closeRelay = PublishRelay.create<Unit>()
    override fun closeIntent(): Observable<Unit> {
        return closeRelay.hide()
    }

    /**
     * Fed both by typed text in xCoordinateIO and by the x increase/reduce buttons; the y relay
     * below works the same way.
     */
    private val xRelay = PublishRelay.create<Int>()
    override fun xCoordinateChanges(): Observable<Int> {
        return xRelay.hide()
    }

    private val yRelay = PublishRelay.create<Int>()
    override fun yCoordinateChanges(): Observable<Int> {
        return yRelay.hide()
    }

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                // The singleton binding lives in this fragment's scope, so the presenter and
                // anything else resolved here share one repository instance.
                bind(PointIoCreationRepository::class.java).to(PointIoCreationRepositoryImpl::class.java).singleton()
            }
        })
    }

    override fun heightChanges(): Observable<String> {
        // skipInitialValue stops the field's current text from being emitted on subscribe. Text
        // that is exactly "+" clears the field and is filtered out, so "+" never reaches the
        // presenter.
        return pointHeightCreationIO
                .textChanges()
                .skipInitialValue()
                .map { it.toString() }
                .doOnNext { result ->
                    if (result == "+") {
                        pointHeightCreationIO.setText("")
                    }
                }
                .filter { it != "+" }
    }

    override fun commentaryChanges(): Observable<String> {
        return commentPointCreationIO
                .textChanges()
                .skipInitialValue()
                .map { it.toString() }
    }

    override fun pointTypeChanges(): Observable<PointType> {
        return spinnerTypePointCreationIO
                .itemSelections()
                .filter { it >= 0 }
                .map { pointTypeAdapter.getItem(it) }
                .ofType(PointType::class.java)
    }

    override fun render(state: PointCreationIoViewState) {
        // With no point, activated is false, all inputs are disabled and the tap hint is shown,
        // but the type spinner is still rendered.
        activated = state.point != null
        state.point?.also {
            renderPoint(it)
        }
                ?: setEnabled(false)
        renderPointTypesSpinner(state.pointTypes)
    }

    private fun renderPointTypesSpinner(list: List<PointType>) {
        var realList = list.toMutableList()
        // An empty type list is replaced by one placeholder PointType with an empty uuid and a
        // "none" message, so the spinner is never blank.
        if (realList.isEmpty()) {
            val message = getString(R.string.nonePointTypeIO)
            realList.add(0, PointType("", message))
        }
        // If the adapter already shows every item, nothing is replaced, which keeps the user's
        // selection. For example, adapter [A,B,C] and new list [A,B] is kept as it is.
        if (pointTypeAdapter.currentItems.containsAll(realList)) { // Items are already shown, keep the adapter as is
            if (!pointTypeAdapter.isEmpty) {
                return
            }
        }
        pointTypeAdapter.replace(realList)
        // After a replace, the defect type is preselected if it is present.
        val defaultPos = pointTypeAdapter.currentItems.indexOfFirst {
            it.uuid == POINT_IO_DEFECT_TYPE_UUID
        }
        if (defaultPos >= 0) {
            spinnerTypePointCreationIO.setSelection(defaultPos)
        }
    }

    private fun renderPoint(point: PointIoCreation) {
        setEnabled(true)
        // Save is shown only when canSave accepts the point against the repository's "type not
        // chosen" value.
        showSaveButton(point.canSave(resourceRepository.getTypeNotChosen()))
        point.height?.also { renderHeight(it.toString()) }
        point.pointType?.also { renderPointType(it) }
        renderCommentary(point.comment)
        renderCoordinates(point)
    }

    private fun renderHeight(height: String) {
        // The field is only rewritten when the text differs; the cursor is then moved to the end.
        if (pointHeightCreationIO.text.toString() != height) {
            pointHeightCreationIO.setText(height)
            pointHeightCreationIO.setSelection(height.length)
        }
    }

    private fun renderPointType(pointType: PointType) {
        val current = spinnerTypePointCreationIO.selectedItem as? PointType
        // The spinner is only moved when the selection differs, which avoids a further
        // itemSelections emission for the same type.
        if (current != pointType) {
            val pos = pointTypeAdapter.currentItems.indexOfFirst {
                it == pointType
            }
            spinnerTypePointCreationIO.setSelection(pos)
        }
    }

    private fun renderCoordinates(point: PointIoCreation) {
        val newX = point.x.toString()
        val newY = point.y.toString()
        // The comparison is made as strings, so a field showing "007" with x = 7 is rewritten to
        // "7".
        if (xCoordinateIO.text.toString() != newX) {
            xCoordinateIO.setText(newX)
            xCoordinateIO.setSelection(newX.length)
        }
        if (yCoordinateIO.text.toString() != newY) {
            yCoordinateIO.setText(newY)
            yCoordinateIO.setSelection(newY.length)
        }
    }

    private fun renderCommentary(comment: String) {
        if (commentPointCreationIO.text.toString() != comment) {
            commentPointCreationIO.setText(comment)
        }
        // The hint shows the comment's length, e.g. a comment of "abc" gives the count-formatted
        // hint with 3.
        val hint = if (comment.isEmpty()) {
            getString(R.string.commentaryPointCreation)
        } else {
            getString(R.string.commentaryPointCreationWithCount, comment.length)
        }
        if (inputCommentaryPointCreationIO.hint != hint) {
            inputCommentaryPointCreationIO.hint = hint
        }
    }

    private fun setEnabled(enabled: Boolean) {
        // Disabling also hides save. Enabling leaves save to renderPoint's canSave check.
        if (!enabled) {
            showSaveButton(false)
        }
        inputPointHeightPointCreationIO.isEnabled = enabled
        inputCommentaryPointCreationIO.isEnabled = enabled
        coordinateX_PointCreationIO.isEnabled = enabled
        coordinateY_PointCreationIO.isEnabled = enabled
        spinnerTypePointCreationIO.isEnabled = enabled
        xCoordinateIncreaseIO.visible = enabled
        yCoordinateIncreaseIO.visible = enabled
        xCoordinateReduceIO.visible = enabled
        yCoordinateReduceIO.visible = enabled
        // The tap explanation image and hint are the opposite of the inputs: they show only while
        // the form is disabled.
        allertImageYouStillDidNotTapExplicationIO.visible = !enabled
        hintTapExplicationPointCreationIO.visible = !enabled
    }

    private fun showSaveButton(canSave: Boolean) {
        savePointCreationIO.visible = canSave
    }

    /**
     * Created in onAttach, which runs before onViewCreated attaches it and before any render uses
     * it.
     */
    private lateinit var pointTypeAdapter: SpinnerAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        spinnerTypePointCreationIO.setAdapter(pointTypeAdapter)
        setCloseButtonListener()
        setCoordinatesButtonsListeners()
        setCoordinatesTextListeners()
    }

    private fun setCoordinatesTextListeners() {
        bind(xCoordinateIO.textChanges().skipInitialValue()
                .map { it.toString().toIntOrNull() ?: 0 }
                .subscribe {
                    xRelay.accept(it)
                })
        bind(yCoordinateIO.textChanges().skipInitialValue()
                .map { it.toString().toIntOrNull() ?: 0 }
                .subscribe {
                    yRelay.accept(it)
                })
    }

    /**
     * This is true only while the last rendered state had a point, and it decides whether closing
     * needs a confirmation.
     */
    private var activated = false

    private fun setCloseButtonListener() {
        cancelPointCreationIO.setOnClickListener {
            if (!activated) {
                closeRelay.accept(Unit)
            } else {
                // The dialog cannot be cancelled, so the user must choose; "no" only dismisses it
                // and emits nothing.
                AlertDialog.Builder(requireContext())
                        .setMessage(getString(R.string.areYouSureToClose))
                        .setPositiveButton(R.string.yes) { _, _ ->
                            closeRelay.accept(Unit)
                        }
                        .setNegativeButton(R.string.no) { _, _ ->
                        }
                        .setCancelable(false)
                        .create().show()
            }
        }
    }

    private fun setCoordinatesButtonsListeners() {
        // Each button is paired with the field and relay of its axis, and reduce selects the
        // direction.
        xCoordinateIncreaseIO.listenAndNotify(xCoordinateIO, xRelay, reduce = false)
        xCoordinateReduceIO.listenAndNotify(xCoordinateIO, xRelay, reduce = true)
        yCoordinateIncreaseIO.listenAndNotify(yCoordinateIO, yRelay, reduce = false)
        yCoordinateReduceIO.listenAndNotify(yCoordinateIO, yRelay, reduce = true)
        initTimer()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // requireContext is available here, so the adapter exists before the view is created.
        pointTypeAdapter = SpinnerAdapter(requireContext(), shouldFilterItems = true)
    }

    private fun initTimer() {
        // Every 100 ms on the main thread, recountIfPressed is called on all four buttons; the ?.
        // calls skip any button whose view is null at that tick. The subscription is passed to
        // bind like the text listeners.
        Observable.interval(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    xCoordinateIncreaseIO?.recountIfPressed()
                    xCoordinateReduceIO?.recountIfPressed()
                    yCoordinateIncreaseIO?.recountIfPressed()
                    yCoordinateReduceIO?.recountIfPressed()
                }.also { bind(it) }
    }
}
