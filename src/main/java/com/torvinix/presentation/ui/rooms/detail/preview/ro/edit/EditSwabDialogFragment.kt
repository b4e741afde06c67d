/*
 * Shows a dialog for editing a swab's code and type, acting as the MVI view for
 * PointSwabPresenter. The presenter and its repositories are resolved from a fragment scope
 * configured in installModules, and newInstance passes that scope a parent scope name through the
 * arguments. The view sends user edits to the presenter through the intent observables, and the
 * presenter sends PointSwabViewState back through render. The intents read views through the
 * lateinit inflatedView, so onCreateDialog must run before anything subscribes to them.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxbinding3.widget.textChanges
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import com.torvinix.domain.entity.rooms.detail.room3d.points.swab.PointSwabViewState
import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.SwabRepository
import com.torvinix.data.service.preview.ro.EditMeasureRepositoryImpl
import com.torvinix.data.service.preview.ro.SwabRepositoryImpl
import com.torvinix.data.toothpick.provider.DialogMeasureConsumerProvider
import com.torvinix.data.toothpick.provider.DialogMeasureDataSourceProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.presention.roomReview.point.ro.PointSwabPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.PointSwabView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable
import toothpick.Scope
import toothpick.config.Module
import java.util.Date

class EditSwabDialogFragment : MviBaseDialogFragment<PointSwabView, PointSwabPresenter>(),
    PointSwabView {

    override val layoutRes: Int = R.layout.fragment_edit_swab
    override val customFragmentScopeName: String = "measure_edit_scope"
    private lateinit var swabTypeAdapter: SpinnerAdapter

    private lateinit var inflatedView: View

    override fun createPresenter(): PointSwabPresenter {
        return scope.getInstance(PointSwabPresenter::class.java)
    }

    /**
     * The presenter, the repositories and the provider results are bound as singletons, so
     * everything resolved from this fragment scope shares one instance of each.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(EditMeasureRepository::class.java)
                    .to(EditMeasureRepositoryImpl::class.java).singleton()
                bind(MeasureChangedConsumer::class.java)
                    .toProvider(DialogMeasureConsumerProvider::class.java).providesSingleton()
                bind(MeasureEditedDataSource::class.java)
                    .toProvider(DialogMeasureDataSourceProvider::class.java).providesSingleton()
                bind(SwabRepository::class.java).to(SwabRepositoryImpl::class.java).singleton()
                bind(PointSwabPresenter::class.java).singleton()
            }
        })
    }

    /**
     * These two intents never emit, so the presenter gets no hide or last-edit-time events from
     * this dialog.
     */
    override fun hideDialogIntent(): Observable<Unit> = Observable.empty()

    // Changes made while rendering a state are not user input
    override fun codeChangeIntent(): Observable<String> =
        inflatedView.findViewById<TextInputEditText>(R.id.swabCode).textChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }

    /**
     * A value of -1 means no item is selected, for example while the adapter is empty, so it is
     * dropped before getItem. itemSelections also emits the current selection when subscribed, and
     * that value is not skipped.
     */
    override fun typeChangeIntent(): Observable<SwabType> =
        inflatedView.findViewById<Spinner>(R.id.swabTypeSpinner).itemSelections()
            .filter { it != -1 }
            .map { swabTypeAdapter.getItem(it) as SwabType }

    override fun lastEditTimeClicked(): Observable<Unit> =
        Observable.empty()

    /**
     * The view is inflated with no parent and kept in inflatedView, so the intents and render can
     * look up its children. Because the dialog is not cancelable, the back key and outside touches
     * do not close it; the panel's closer callback dismisses it instead. The spinner adapter is
     * created here, before any render refills it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        inflatedView = inflater.inflate(layoutRes, null)
        inflatedView.findViewById<EditPanelSwabOrSamplingView>(R.id.panelContainer)
            .closer = { dismiss() }
        initSpinners()
        return AlertDialog.Builder(requireContext(), R.style.EditMeasureTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    /**
     * The work runs inside withRender, so codeChangeIntent's isRender filter drops the text writes
     * made here. When the state has no swab, or a field is null, the matching view keeps its
     * current content.
     */
    override fun render(state: PointSwabViewState) = withRender {
        renderLastSwabDate(state.lastSwab?.measureDate)
        state.swab?.executor?.let {
            inflatedView.findViewById<TextView>(R.id.executor_tv).text =
                getString(R.string.executor, it.name)
        }
        state.swab?.swabCode?.let { inflatedView.findViewById<TextInputEditText>(R.id.swabCode)
            .setTextIfNotEqual(it) }
        renderSwabType(state)
    }


    /**
     * With a null date, for example when state.lastSwab is null, the label shows the not-found
     * text instead of a formatted time.
     */
    private fun renderLastSwabDate(lastSwabDate: Date?) {
        if (lastSwabDate != null) {
            inflatedView.findViewById<TextView>(R.id.lastEditTime).text =
                getString(R.string.last_swab_time, DateFormatUtil.format(lastSwabDate))
        } else
            inflatedView.findViewById<TextView>(R.id.lastEditTime).text =
                getString(R.string.swab_not_found)
    }

    /**
     * The type list is replaced on every render, then the swab's type is selected again by its
     * adapter position. With no swab type, the spinner keeps whatever selection it has.
     */
    private fun renderSwabType(state: PointSwabViewState) {
        swabTypeAdapter.replace(state.swabTypes)
        state.swab?.swabType?.let {
            inflatedView.findViewById<Spinner>(R.id.swabTypeSpinner).selectWithoutListen(
                swabTypeAdapter.getPosition(it)
            )
        }
    }

    private fun initSpinners() {
        swabTypeAdapter = SpinnerAdapter(requireContext())
        inflatedView.findViewById<Spinner>(R.id.swabTypeSpinner).adapter = swabTypeAdapter
    }

    companion object {

        /**
         * A null parentScope falls back to "data module scope" under the parent_scope_name key.
         */
        fun newInstance(parentScope: String? = null) =
            EditSwabDialogFragment().apply {
                val bundle = Bundle()
                bundle.putString("parent_scope_name", parentScope ?: "data module scope")
                arguments = bundle
            }
    }
}
