/*
 * Shows a non-cancellable dialog for editing a sampling record's pollution depth and sample code,
 * with the edit panel view embedded. installModules binds the repositories, measure consumer and
 * data source, and the presenter into the "measure_edit_scope" scope. The panel later opens its
 * own child scope under that same scope. The two text fields feed the presenter as intents.
 * render() writes the state back into those fields, along with the executor and the last sampling
 * date. The panel's closer is wired to dismiss(), so the panel's cancel action and its shouldClose
 * state both close this dialog.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding3.widget.textChanges
import com.torvinix.domain.entity.rooms.detail.room3d.points.sampling.PointSamplingViewState
import com.torvinix.data.service.preview.ro.EditMeasureRepositoryImpl
import com.torvinix.data.service.preview.ro.PointSamplingRepositoryImpl
import com.torvinix.data.toothpick.provider.DialogMeasureConsumerProvider
import com.torvinix.data.toothpick.provider.DialogMeasureDataSourceProvider
import com.torvinix.domain.repository.EditMeasureRepository
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.PointSamplingRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doubleTextChanges
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.presention.roomReview.point.ro.PointSamplingPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.PointSamplingView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import io.reactivex.Observable
import toothpick.Scope
import toothpick.config.Module
import java.util.Date

class EditSamplingDialogFragment : MviBaseDialogFragment<PointSamplingView, PointSamplingPresenter>(), PointSamplingView {

    private lateinit var inflatedView: View

    override val layoutRes: Int = R.layout.fragment_edit_sampling

    companion object {
        /**
         * Stores the parent scope name in the arguments. When none is given, "data module scope"
         * is stored instead.
         */
        fun newInstance(parentScope: String? = null): EditSamplingDialogFragment {
            val fragment = EditSamplingDialogFragment()
            val arg = Bundle()
            arg.putString("parent_scope_name", parentScope ?: "data module scope")
            fragment.arguments = arg
            return fragment
        }
    }

    override fun createPresenter(): PointSamplingPresenter = scope.getInstance(PointSamplingPresenter::class.java)

    /**
     * Must match the panel's parentScope so the panel's child scope can find the bindings
     * installed here.
     */
    override val customFragmentScopeName: String = "measure_edit_scope"

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(
            object : Module() {
                init {
                    bind(EditMeasureRepository::class.java).to(EditMeasureRepositoryImpl::class.java).singleton()
                    bind(MeasureChangedConsumer::class.java).toProvider(DialogMeasureConsumerProvider::class.java).providesSingleton()
                    bind(MeasureEditedDataSource::class.java).toProvider(DialogMeasureDataSourceProvider::class.java).providesSingleton()
                    bind(PointSamplingRepository::class.java).to(PointSamplingRepositoryImpl::class.java).singleton()
                    bind(PointSamplingPresenter::class.java).singleton()
                }
            }
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent, because AlertDialog.setView attaches it. The intent and render
        // methods all look views up through inflatedView, so they rely on onCreateDialog having
        // run first.
        inflatedView = inflater.inflate(layoutRes, null)

        inflatedView.findViewById<EditPanelSwabOrSamplingView>(R.id.panelContainer).closer = {
            dismiss()
        }

        return AlertDialog.Builder(requireContext(), R.style.EditSamplingTheme).setView(inflatedView).setCancelable(false).create()
    }

    /**
     * The explicit super<PointSamplingView> qualifier picks that interface's default
     * implementation, which Kotlin requires when more than one supertype provides initIntent.
     */
    override fun initIntent(): Observable<Unit> = super<PointSamplingView>.initIntent()

    override fun pollutionDepthChangeIntent(): Observable<String> =
        inflatedView
            .findViewById<TextInputEditText>(R.id.pollutionDepth)
            .doubleTextChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }

    override fun codeChangeIntent(): Observable<String> =
        inflatedView
            .findViewById<TextInputEditText>(R.id.sampleCode)
            .textChanges()
            .skipInitialValue()
            .filter { !isRender() }
            .map { it.toString() }

    /**
     * Never emits, so the presenter gets no last-edit-time clicks from this dialog. The same holds
     * for hideDialogIntent.
     */
    override fun lastEditTimeClicked(): Observable<Unit> = Observable.empty()

    override fun render(state: PointSamplingViewState) {
        withRender {
            (state.lastSampling?.measureDate)
                .apply { renderSamplingDate(this) }

            (state.sampling?.executor)
                ?.apply {
                    inflatedView.findViewById<TextView>(R.id.executor_tv).text = getString(R.string.executor, this.name)
                }

            // Fields whose values are null in the state are left untouched.
            state
                .sampling?.pollutionDepth
                ?.apply {
                    // The depth is shown through toInt(), so any fractional part is dropped; for
                    // example, 2.7 would display as "2".
                    inflatedView.findViewById<TextInputEditText>(R.id.pollutionDepth).setTextIfNotEqual(this.toInt().toString())
                }

            state
                .sampling?.samplingCode
                ?.apply {
                    inflatedView.findViewById<TextInputEditText>(R.id.sampleCode).setTextIfNotEqual(this)
                }

        }
    }

    /**
     * A null date shows the "sampling not found" text in place of a formatted timestamp.
     */
    private fun renderSamplingDate(measureDate: Date?) {
        measureDate
            ?.apply {
                inflatedView.findViewById<TextView>(R.id.lastEditTime).text = getString(R.string.last_sampling_time, DateFormatUtil.format(this))
            }
            ?: run {
                inflatedView.findViewById<TextView>(R.id.lastEditTime).text = getString(R.string.sampling_not_found)
            }
    }

    override fun hideDialogIntent(): Observable<Unit> = Observable.empty()

}
