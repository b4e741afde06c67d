/*
 * Shows a spinner of five measure types for editing a point's data and connects it to an MVI
 * presenter. The fragment's scope binds one EditRoDataRepositoryImpl behind three repository
 * interfaces. The presenter pushes states into render, which moves the spinner in code, while
 * selectTypeIntent turns the user's picks back into MeasureType events. initSpinner has to fill
 * measureAdapter before render or the intent stream reads it, because both index into it.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.os.Bundle
import android.view.View
import android.widget.Spinner
import com.jakewharton.rxbinding3.widget.itemSelections
import com.torvinix.data.service.preview.provider.MeasureProvider
import com.torvinix.data.service.preview.ro.EditRoDataRepositoryImpl
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.EditRoDataViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.repository.EditRoDataRepository
import com.torvinix.domain.repository.MeasureChangedConsumer
import com.torvinix.domain.repository.MeasureEditedDataSource
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.presention.roomReview.point.ro.EditRoDataPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.EditRoDataView
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.utils.SpinnerAdapter
import io.reactivex.Observable
import toothpick.Scope
import toothpick.config.Module

class EditRoDataFragment : MviBaseFlowFragment<EditRoDataView, EditRoDataPresenter>(), EditRoDataView {
    override val layoutRes: Int = R.layout.ro_data_edit_fragment

    override fun getNavHostId(): Int = R.id.roMeasureDataNavHostFragment

    /**
     * Resolved lazily on first access, which happens in initSpinner, so the scope and its modules
     * must already be installed by then.
     */
    private val resourceRepository: ResourceRepository by lazy {
        scope.getInstance(ResourceRepository::class.java)
    }

    override fun createPresenter(): EditRoDataPresenter = scope.getInstance(EditRoDataPresenter::class.java)

    private lateinit var measureAdapter: SpinnerAdapter

    override fun installModules(scope: Scope) {
        // The base class's bindings go in first, and this screen's bindings are added on top of
        // them.
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(MeasureProvider::class.java).singleton()
                bind(EditRoDataRepositoryImpl::class.java).singleton()
                // All three interface bindings resolve the same singleton
                // EditRoDataRepositoryImpl. Whatever is reported through MeasureChangedConsumer is
                // therefore held by the same object that serves MeasureEditedDataSource and
                // EditRoDataRepository.
                bind(EditRoDataRepository::class.java).toProviderInstance { scope.getInstance(EditRoDataRepositoryImpl::class.java) }
                bind(MeasureChangedConsumer::class.java).toProviderInstance { scope.getInstance(EditRoDataRepositoryImpl::class.java) }
                bind(MeasureEditedDataSource::class.java).toProviderInstance { scope.getInstance(EditRoDataRepositoryImpl::class.java) }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs after the view exists, so the view!! lookups inside initSpinner do not throw.
        initSpinner()
    }

    private fun initSpinner() {
        measureAdapter = SpinnerAdapter(requireContext())
        view!!.findViewById<Spinner>(R.id.pointDataTypeSpinner).apply {
            adapter = measureAdapter
        }
        // The list order fixes the spinner positions: MedGammaMeasure is at 0 and Sampling is at
        // 4. render maps a state back to these indices through getPosition, and the intent stream
        // maps indices back to these items.
        measureAdapter.replace(
            listOf(
                MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName()),
                MeasureType.DensityOfFluxBetaParticleMeasure(resourceRepository.getBetaParticlesMeasureName()),
                MeasureType.DensityOfFluxAlphaParticleMeasure(resourceRepository.getAlphaParticlesMeasureName()),
                MeasureType.Swab(resourceRepository.getSwabMeasureName()),
                MeasureType.Sampling(resourceRepository.getSamplingMeasureName())
            )
        )
    }

    /**
     * A null selectedMeasureType leaves the spinner's current selection untouched.
     */
    override fun render(state: EditRoDataViewState) {
        state.selectedMeasureType?.let { selectType ->
            withRender {
                // The selection is made inside withRender so that the isRender filter in
                // selectTypeIntent drops the resulting itemSelections event. Without it, the
                // presenter would receive its own rendered state back as a user choice.
                view!!.findViewById<Spinner>(R.id.pointDataTypeSpinner)
                    .selectWithoutListen(measureAdapter.getPosition(selectType))
            }
        }
    }

    // selections made while rendering the state are not user input
    override fun selectTypeIntent(): Observable<MeasureType> = view!!
        .findViewById<Spinner>(R.id.pointDataTypeSpinner)
        .itemSelections()
        .filter { isRender().not() }
        .distinctUntilChanged()
        .filter { it != Spinner.INVALID_POSITION }
        .map { measureAdapter.getItem(it) as MeasureType }
}
