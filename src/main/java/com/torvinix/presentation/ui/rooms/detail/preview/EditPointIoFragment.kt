/*
 * Edits one I/O point. The fragment turns widget events into the streams that EditPointIoPresenter
 * reads, and draws each EditIoPointViewState back onto the views. The X and Y coordinates reach
 * the presenter through two relays, which are fed both by typed text and by the increase and
 * reduce buttons; a 100 ms timer polls those buttons while they are pressed. render fills the
 * height field for any current point, but shows and fills the type spinner, coordinates and
 * comment only for points created on the device. The spinner adapter is built in onAttach, so it
 * exists before onViewCreated attaches it and before typeChanges maps positions through it.
 */
package com.torvinix.presentation.ui.rooms.detail.preview

import android.content.Context
import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editIo.EditIoPointViewState
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.hideKeyboard
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.setTextIfNotEqualWithSelectionUpdate
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.withoutListening
import com.torvinix.presentation.presention.roomReview.point.EditPointIoPresenter
import com.torvinix.presentation.presention.roomReview.point.EditPointIoView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_edit_point_io.*
import java.util.concurrent.TimeUnit

class EditPointIoFragment : MviBaseFragment<EditPointIoView, EditPointIoPresenter>(), EditPointIoView {
    override val layoutRes = R.layout.fragment_edit_point_io

    /**
     * Both text edits and button presses push into this relay, so the presenter sees one X stream,
     * and hide() keeps accept out of the view interface.
     */
    private val xRelay = PublishRelay.create<Int>()
    private val yRelay = PublishRelay.create<Int>()

    override fun createPresenter() = scope.getInstance(EditPointIoPresenter::class.java)
    override fun xChanges() = xRelay.hide()

    override fun yChanges() = yRelay.hide()

    override fun commentChanges() =
        commentEditIo.textChanges().skipInitialValue().map { it.toString() }

    /**
     * itemSelections emits -1 when nothing is selected, and dropping it keeps getItem from being
     * called with an invalid position.
     */
    override fun typeChanges() = pointTypeSpinnerIo.itemSelections().filter { it != -1 }
        .map { pointTypeAdapter.getItem(it) as PointType }

    override fun heightChanges() = heightEditIo.textChanges().skipInitialValue().map { it.toString() }
        .doOnNext {
            // A lone "+" is cleared and never forwarded; the clearing setText produces a further
            // change that passes on as "".
            if (it == "+") {
                heightEditIo.setText("")
            }
        }.filter { it != "+" }

    override fun showElement() = showElementIo.clicks()

    private lateinit var pointTypeAdapter: SpinnerAdapter

    override fun render(state: EditIoPointViewState) {
        renderCommon(state)
        state.currentPoint?.let {
            if (it.createdOnDevice) renderCreated(it, state.types)
            // The element button appears only when the point has a non-empty elementId and the
            // state is not in explication mode.
            showElementIo.visible =
                it.elementId.isNotEmpty() && !state.isExplication
        }
    }

    private fun renderCreated(currentPoint: PointIoCreation, types: List<PointType>) {
        pointTypeSpinnerIo.visible = true
        xGroupIo.visible = true
        yGroupIo.visible = true
        commentLayoutIo.visible = true
        renderPointTypesSpinner(types)
        renderPoint(currentPoint)
    }

    private fun renderCommon(state: EditIoPointViewState) {
        state.currentPoint?.let { renderHeight(it) }
    }

    private fun renderPoint(point: PointIoCreation) {
        point.pointType?.let { renderPointType(it) }
        renderCommentary(point.comment)
        renderCoordinates(point)
    }

    private fun renderCoordinates(point: PointIoCreation) {
        xEditIo.setTextIfNotEqualWithSelectionUpdate(point.x.toString())
        yEditIo.setTextIfNotEqualWithSelectionUpdate(point.y.toString())
    }

    private fun renderCommentary(comment: String) {
        // setText fires textChanges, so writing only on a difference keeps a render from echoing
        // the same comment back through commentChanges.
        if (commentEditIo.text.toString() != comment) {
            commentEditIo.setText(comment)
        }
        val hint = if (comment.isEmpty()) {
            getString(R.string.commentaryPointCreation)
        } else {
            // For example, the comment "abc" yields the hint with a count of 3.
            getString(R.string.commentaryPointCreationWithCount, comment.length)
        }
        if (commentLayoutIo.hint != hint) {
            commentLayoutIo.hint = hint
        }
    }

    private fun renderHeight(point: PointIoCreation) {
        val hText = point.height?.toString()
        if (heightEditIo.text.toString() != hText) {
            heightEditIo.setText(hText)
        }
        // Points not created on the device keep a read-only height, and nothing in this class
        // enables the field again.
        if (!point.createdOnDevice) {
            heightEditIo.isEnabled = false
        }
    }

    private fun renderPointTypesSpinner(list: List<PointType>) {
        val realList = list.toMutableList()
        // The items are replaced only when the adapter is empty or lacks one of the incoming
        // types, and withoutListening keeps the swap from reaching typeChanges as a user
        // selection.
        if (!pointTypeAdapter.currentItems.containsAll(realList) || pointTypeAdapter.isEmpty()) {
            pointTypeSpinnerIo.withoutListening {
                pointTypeAdapter.replace(realList)
            }
        }
    }

    private fun renderPointType(pointType: PointType) {
        val selected = pointTypeSpinnerIo.selectedItem as? PointType
        // Reselecting only on a difference, without listening, stops renders from echoing a type
        // back to the presenter.
        if (selected != pointType) {
            val dbIndex = pointTypeAdapter.currentItems.indexOfFirst { it == pointType }
            pointTypeSpinnerIo.selectWithoutListen(dbIndex)
        }
    }

    private fun setCoordinatesTextListeners() {
        xEditIo.textChanges()
            .skipInitialValue()
            .map { it.toString().toIntOrNull() ?: 0 }
            .subscribe {
                xRelay.accept(it)
            }.bind()
        yEditIo.textChanges()
            .skipInitialValue()
            .map { it.toString().toIntOrNull() ?: 0 }
            .subscribe {
                yRelay.accept(it)
            }.bind()
    }

    private fun initTimer() {
        // Every 100 ms each coordinate button is polled on the main thread, because the polling
        // touches views; the safe calls cover ticks that arrive when those views are absent.
        Observable.interval(100, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                xIncreaseIo?.recountIfPressed()
                xReduceIo?.recountIfPressed()
                yIncreaseIo?.recountIfPressed()
                yReduceIo?.recountIfPressed()
            }.bind()
    }

    private fun setCoordinatesButtonsListeners() {
        xIncreaseIo.listenAndNotify(xEditIo, xRelay, false)
        xReduceIo.listenAndNotify(xEditIo, xRelay, true)
        yIncreaseIo.listenAndNotify(yEditIo, yRelay, false)
        yReduceIo.listenAndNotify(yEditIo, yRelay, true)
        initTimer()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // pointTypeAdapter must already exist from onAttach, because this line attaches it to the
        // spinner.
        pointTypeSpinnerIo.adapter = pointTypeAdapter
        // The button listeners and the text listeners push into the same relays, so after this
        // call either source can update a coordinate.
        setCoordinatesButtonsListeners()
        setCoordinatesTextListeners()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Creating the adapter at attach time means render and typeChanges never meet an
        // uninitialised lateinit.
        pointTypeAdapter = SpinnerAdapter(requireContext(), true)
    }

    override fun onPause() {
        super.onPause()
        // The soft keyboard is hidden whenever the fragment pauses.
        hideKeyboard()
    }
}
