/*
 * Shows a point's swab data: a swab type spinner, a swab code field, a label with the last swab
 * date, and a dialog for that last measure. User selections, code edits, label clicks and dialog
 * dismissals are exposed as intent observables, and render() applies each PointSwabViewState
 * inside withRender. The spinner adapter is created in onViewCreated and refilled on every render,
 * so both typeChangeIntent and render depend on onViewCreated having run first. installModules
 * binds the swab repository into the fragment's scope, and createPresenter resolves the presenter
 * from that scope.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxbinding3.view.clicks
import com.torvinix.data.service.preview.ro.SwabRepositoryImpl
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import com.torvinix.domain.entity.rooms.detail.room3d.points.swab.PointSwabViewState
import com.torvinix.domain.repository.SwabRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.presention.roomReview.point.ro.PointSwabPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.PointSwabView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.EditSwabDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.show.SwabDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable
import toothpick.Scope
import toothpick.config.Module

class PointSwabFragment :
    MviBaseFragment<PointSwabView, PointSwabPresenter>(),
    PointSwabView {

    override val layoutRes: Int = R.layout.point_swab_fragment
    /**
     * Assigned only in initSpinners; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var swabTypeAdapter: SpinnerAdapter
    private val dialogClosedRelay = PublishRelay.create<Unit>()

    override fun createPresenter(): PointSwabPresenter {
        return scope.getInstance(PointSwabPresenter::class.java)
    }

    /**
     * Emits one Unit per dismissal of a dialog opened by renderDialog.
     */
    override fun hideDialogIntent(): Observable<Unit> = dialogClosedRelay.hide()

    override fun lastEditTimeClicked(): Observable<Unit> =
        requireView().findViewById<TextView>(R.id.lastEditTime).clicks()

    /**
     * Binds SwabRepository to one SwabRepositoryImpl instance within this scope.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(SwabRepository::class.java)
                    .to(SwabRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    /**
     * itemSelections emits -1, the invalid position, when nothing is selected; that value is
     * dropped before the position is looked up in the adapter and cast to SwabType.
     */
    override fun typeChangeIntent(): Observable<SwabType> =
        requireView().findViewById<Spinner>(R.id.swabTypeSpinner).itemSelections()
            .filter { it != -1 }
            .map { swabTypeAdapter.getItem(it) as SwabType }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initSpinners()
    }

    /**
     * skipInitialValue drops the text present at subscription; only later edits reach the filter.
     */
    override fun codeChangeIntent(): Observable<String> =
        requireView().findViewById<TextInputEditText>(R.id.swabCode)
            .textChanges()
            .skipInitialValue()
            // Ignore text set by render() itself
            .filter { !isRender() }
            .map { it.toString() }

    /**
     * The code field changes only when both swab and its swabCode are non-null. The type list is
     * refilled on every call before the current type is selected.
     */
    override fun render(state: PointSwabViewState) {
        withRender {

            state.swab?.swabCode?.let {
                requireView().findViewById<TextInputEditText>(R.id.swabCode).setTextIfNotEqual(it)
            }

            renderLastSwab(state.lastSwab)

            renderSwabType(state)

            if (state.editLastMeasureOpen) {
                renderDialog(state.lastSwab?.synchronized != true)
            }
        }
    }

    private fun renderDialog(canEdit: Boolean) {
        // The tag lookup keeps one dialog at a time while editLastMeasureOpen stays true across
        // states.
        val lastSwab = requireActivity().supportFragmentManager
            .findFragmentByTag(EDIT_SWAB_DIALOG_TAG)
        if (lastSwab == null) {

            // A last swab with synchronized == true opens the read-only SwabDialogFragment. A null
            // last swab or an unsynced one opens EditSwabDialogFragment. Both dialogs receive the
            // scope name.
            val fragment = if (!canEdit) {
                SwabDialogFragment
                    .newInstance(scope.name.toString())
            } else {
                EditSwabDialogFragment
                    .newInstance(scope.name.toString())
            }

            fragment.setDismissCallBack {
                dialogClosedRelay.accept(Unit)
            }

            fragment.show(
                requireActivity().supportFragmentManager,
                EDIT_SWAB_DIALOG_TAG
            )

            // Runs the show transaction immediately, so a render arriving right after finds the
            // dialog by tag.
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    private fun renderLastSwab(lastSwab: PointMeasure.SwabMeasure?) {
        val measureDate = lastSwab?.measureDate

        // Without a date the label shows the not-found text; only the date branch sets isEnabled.
        if (measureDate != null) {
            requireView().findViewById<TextView>(R.id.lastEditTime).apply {
                text = resources.getString(
                    R.string.last_swab_time,
                    DateFormatUtil.format(measureDate)
                )
                isEnabled = true
            }
        } else {
            requireView().findViewById<TextView>(R.id.lastEditTime).text = getString(
                R.string.swab_not_found
            )
        }
    }

    private fun renderSwabType(state: PointSwabViewState) {
        // Replaces the adapter's items with the state's type list each time, so the spinner always
        // offers exactly the types in the latest state.
        swabTypeAdapter.replace(state.swabTypes)

        // Only a non-null swab type moves the selection. selectWithoutListen receives the type's
        // adapter position, so the type must be in the swabTypes list that was just loaded.
        state.swab?.swabType?.let { swabType ->
            requireView().findViewById<Spinner>(R.id.swabTypeSpinner)
                .selectWithoutListen(
                    swabTypeAdapter.getPosition(swabType)
                )
        }
    }

    private fun initSpinners() {
        // Built from the fragment's context and attached once; renderSwabType later refills this
        // same adapter instance rather than replacing it.
        swabTypeAdapter = SpinnerAdapter(requireContext())

        requireView().findViewById<Spinner>(R.id.swabTypeSpinner).adapter = swabTypeAdapter
    }

    companion object {
        const val EDIT_SWAB_DIALOG_TAG = "swab_measure_dialog"
    }
}
