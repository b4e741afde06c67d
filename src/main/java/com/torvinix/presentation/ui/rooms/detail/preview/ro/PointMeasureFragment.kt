/*
 * Shows and edits one measurement at a point: a gamma dose rate or an alpha or beta flux density,
 * each with a relative or an absolute fault. The presenter comes from the toothpick scope. It
 * reads user input from the Observables this view exposes (text changes, fault-type radio changes,
 * clicks and dialog-closed relays) and pushes each PointMeasureViewState into render. render picks
 * the visible block from the measure type, fills the fields, updates the last-measure and
 * nuclide-vector time labels, and opens dialogs when the state flags ask for them. Each dialog's
 * dismiss callback feeds a relay, so the presenter learns when the dialog closed. Field writes in
 * renderInit and renderFromRounding run inside withRender, which pairs with the isRender() filter
 * in defaultTextChanges.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.widget.checkedChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.preview.ro.PointMeasureRepositoryImpl
import com.torvinix.data.toothpick.provider.NucluidVectorConsumerProvider
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.PointMeasureViewState
import com.torvinix.domain.repository.NucluidVectorConsumer
import com.torvinix.domain.repository.PointMeasureRepository
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.extension.doubleTextChanges
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.toDoubleOrNull
import com.torvinix.presentation.extension.toNonAcademicString
import com.torvinix.presentation.presention.roomReview.point.ro.PointMeasurePresenter
import com.torvinix.presentation.presention.roomReview.point.ro.PointMeasureView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.EditMeasureInPointDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.edit.EditNucluidVectorDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.show.MeasureInPointDialogFragment
import com.torvinix.presentation.ui.rooms.detail.preview.ro.show.NucluidVectorDialogFragment
import com.torvinix.presentation.utils.DateFormatUtil
import io.reactivex.Observable
import kotlinx.android.synthetic.main.point_measure_fragment.*
import toothpick.Scope
import toothpick.config.Module

class PointMeasureFragment : MviBaseFragment<PointMeasureView, PointMeasurePresenter>(),
    PointMeasureView {
    override val layoutRes = R.layout.point_measure_fragment

    /**
     * Fires when the AddNucluidVectorFragment dialog opened by renderCurrentNucluidDialog is
     * dismissed; the presenter reads it through hideDialogIntent.
     */
    private val nucluidDialogClosedRelay = PublishRelay.create<Unit>()
    /**
     * Fires when the last-measure dialog opened by renderMeasureDialog is dismissed.
     */
    private val lastMeasureDialogClosedRelay = PublishRelay.create<Unit>()
    /**
     * Fires when the last-nuclide-vector dialog opened by renderLastNucluidDialog is dismissed;
     * exposed as hideEditNucluidDialogIntent.
     */
    private val dialogClosedRelay = PublishRelay.create<Unit>()
    /**
     * Lazy, so the scope is only queried on first use in renderEditTimeMeasure, when the measure
     * names are needed for type comparisons.
     */
    private val resourceRepository: ResourceRepository by lazy { scope.getInstance(ResourceRepository::class.java) }

    override fun createPresenter(): PointMeasurePresenter {
        return scope.getInstance(PointMeasurePresenter::class.java)
    }

    /**
     * hide() hands the presenter a plain Observable, so only this fragment can push values into
     * the relay.
     */
    override fun hideDialogIntent(): Observable<Unit> {
        return nucluidDialogClosedRelay.hide()
    }

    override fun hideLastMeasureDialogIntent(): Observable<Unit> {
        return lastMeasureDialogClosedRelay.hide()
    }

    override fun hideEditNucluidDialogIntent(): Observable<Unit> {
        return dialogClosedRelay.hide()
    }

    /**
     * Adds this screen's bindings on top of the base ones; singleton() keeps one
     * PointMeasureRepositoryImpl per scope, and providesSingleton() caches the consumer made by
     * the provider.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(PointMeasureRepository::class.java).to(PointMeasureRepositoryImpl::class.java)
                    .singleton()
                bind(NucluidVectorConsumer::class.java).toProvider(NucluidVectorConsumerProvider::class.java)
                    .providesSingleton()
            }
        })
    }

    // Switches the shown fault field (absolute / relative) to match the checked radio button
    private fun initChangeListener(rg: RadioGroup): Observable<FaultType> {
        // skipInitialValue drops the button checked at subscription time, so only real changes
        // emit; the visibility toggling runs inside map and therefore happens only while the
        // presenter is subscribed.
        return rg.checkedChanges()
            .skipInitialValue()
            .map {
                // One when serves all three groups, since the six ids are distinct. Example:
                // checking relativeBeta hides the beta absolute field, shows the relative one and
                // emits RELATIVE.
                when (it) {
                    R.id.absAlpha -> {
                        density_of_flux_alpha_particle_fault_tv_relative.visible = false
                        density_of_flux_alpha_particle_fault_tv_abs.visible = true
                        return@map FaultType.ABSOLUTE
                    }
                    R.id.absBeta -> {
                        density_of_flux_beta_particle_fault_tv_relative.visible = false
                        density_of_flux_beta_particle_fault_tv_abs.visible = true
                        return@map FaultType.ABSOLUTE
                    }
                    R.id.absMed -> {
                        med_gamma_radiation_fault_tv_relative.visible = false
                        med_gamma_radiation_fault_tv_abs.visible = true
                        return@map FaultType.ABSOLUTE
                    }
                    R.id.relativeAlpha -> {
                        density_of_flux_alpha_particle_fault_tv_abs.visible = false
                        density_of_flux_alpha_particle_fault_tv_relative.visible = true
                        return@map FaultType.RELATIVE
                    }
                    R.id.relativeBeta -> {
                        density_of_flux_beta_particle_fault_tv_abs.visible = false
                        density_of_flux_beta_particle_fault_tv_relative.visible = true
                        return@map FaultType.RELATIVE
                    }
                    R.id.relativeMed -> {
                        med_gamma_radiation_fault_tv_abs.visible = false
                        med_gamma_radiation_fault_tv_relative.visible = true
                        return@map FaultType.RELATIVE
                    }
                }
                // Any other id, such as the one emitted when a group is cleared, yields RELATIVE
                // and leaves visibility untouched.
                return@map FaultType.RELATIVE
            }
    }

    /**
     * Each value and fault field has its own stream of user-typed text as a String; parsing is
     * left to the presenter.
     */
    override fun gammaRadiationChange(): Observable<String> = medGammaRadiation.defaultTextChanges()


    override fun betaParticleChange(): Observable<String> =
        densityOfFluxBetaParticle.defaultTextChanges()

    override fun alphaParticleChange(): Observable<String> =
        densityOfFluxAlphaParticle.defaultTextChanges()

    /**
     * Relative and absolute fault fields are both subscribed, although initChangeListener shows
     * only one per measure at a time.
     */
    override fun gammaRadiationFaultRelativeChange(): Observable<String> =
        medGammaRadiationFaultRelative.defaultTextChanges()

    override fun alphaParticleFaultRelativeChange(): Observable<String> =
        densityOfFluxAlphaParticleFaultRelative.defaultTextChanges()

    override fun betaParticleFaultRelativeChange(): Observable<String> =
        densityOfFluxBetaParticleFaultRelative.defaultTextChanges()


    override fun gammaRadiationFaultAbsChange(): Observable<String> =
        medGammaRadiationFaultAbs.defaultTextChanges()

    override fun alphaParticleFaultAbsChange(): Observable<String> =
        densityOfFluxAlphaParticleFaultAbs.defaultTextChanges()

    override fun betaParticleFaultAbsChange(): Observable<String> =
        densityOfFluxBetaParticleFaultAbs.defaultTextChanges()

    /**
     * Each radio group gets its own stream from the shared initChangeListener.
     */
    override fun changeFaultTypeAlphaIntent(): Observable<FaultType> =
        initChangeListener(faultTypeAlpha)

    override fun changeFaultTypeBetaIntent(): Observable<FaultType> =
        initChangeListener(faultTypeBeta)

    override fun changeFaultTypeMedIntent(): Observable<FaultType> =
        initChangeListener(faultTypeMed)

    /**
     * Clicks on the nuclide-vector button, which render labels as add or change.
     */
    override fun addNucluid(): Observable<Unit> = addNuclidVector
        .clicks()

    override fun lastEditTimeClicked(): Observable<Unit> = lastEditTime
        .clicks()

    override fun lastNucluidEditTimeClicked(): Observable<Unit> =
        lastNucluidEditTime
            .clicks()

    override fun render(state: PointMeasureViewState) {
        // NotSelected uses the gamma layout, so a point with no chosen type still shows the gamma
        // fields and the nuclide button.
        when (state.measureType) {
            is MeasureType.MedGammaMeasure -> renderMedGammaMeasure()
            is MeasureType.NotSelected -> renderMedGammaMeasure()
            is MeasureType.DensityOfFluxBetaParticleMeasure -> renderBetaMeasure()
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> renderAlphaMeasure()
        }
        // isFromRounding picks the rounded strings from the measure's formatters; otherwise
        // renderInit writes raw numbers.
        if (state.isFromRounding) {
            renderFromRounding(state.measure, state.measureType)
        } else {
            renderInit(state.measure)
        }
        renderEditTimeMeasure(state)
        // A null vector and a vector with null or empty items both count as having no vector, so
        // the button offers to add one.
        if (state.measure
                .nucluidVector
                ?.items
                .isNullOrEmpty()
        ) {
            addNuclidVector.setText(getString(R.string.add_nucluid_vector_caps_string))
        } else {
            addNuclidVector.setText(getString(R.string.change_nucluid_vector_caps_string))
        }
        // These flags may stay set across several renders; the dialog helpers look up their tag
        // first, so repeats don't open a second copy.
        if (state.showDialog) {
            renderCurrentNucluidDialog()
        }
        if (state.editLastNucluidOpen) {
            // Editable unless the last nuclide vector is synchronized; a null record or a null
            // flag both give != true, so the editable dialog opens.
            renderLastNucluidDialog(state.lastNucluid?.synchronized != true)
        }
        if (state.editLastMeasureOpen) {
            renderMeasureDialog(state.lastMeasure?.synchronized != true)
        }


    }

    /**
     * Builds the text and visibility of the last-measure and last-nuclide-vector labels and of the
     * separator between them.
     */
    private fun renderEditTimeMeasure(state: PointMeasureViewState) {
        // The whole last-measure label block is skipped when there is no last measure or it has no
        // date.
        state.lastMeasure?.measureDate?.let { date ->
            lastEditTime.text = when (state.measureType) {
                is MeasureType.MedGammaMeasure -> getString(
                    R.string.med_measure_time_caps,
                    DateFormatUtil.format(date),
                    state.lastMeasure?.valueToString(state.measureType),
                    state.lastMeasure.takeNotNull(
                        state.measureType,
                        state.lastMeasure!!.takeNotNullFaultType(state.measureType),
                        R.string.med_dimension
                    )
                )
                is MeasureType.DensityOfFluxBetaParticleMeasure -> getString(
                    R.string.alpha_beta_measure_time_caps,
                    DateFormatUtil.format(date),
                    state.lastMeasure?.valueToString(state.measureType),
                    state.lastMeasure.takeNotNull(
                        state.measureType,
                        state.lastMeasure!!.takeNotNullFaultType(state.measureType),
                        R.string.alpha_beta_dimension
                    )
                )
                is MeasureType.DensityOfFluxAlphaParticleMeasure -> getString(
                    R.string.alpha_beta_measure_time_caps,
                    DateFormatUtil.format(date),
                    state.lastMeasure?.valueToString(state.measureType),
                    state.lastMeasure.takeNotNull(
                        state.measureType,
                        state.lastMeasure!!.takeNotNullFaultType(state.measureType),
                        R.string.alpha_beta_dimension
                    )
                )
                else -> getString(R.string.last_measure_time_caps, DateFormatUtil.format(date))
            }

            // Visible only when the state's type equals the type built from the repository's name
            // for it and the matching value exists. No branch here sets it to false; hiding comes
            // only from the date checks below.
            if (state.measureType == MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName()) && state.lastMeasure?.medGamma != null)
                lastEditTime.visible = true
            else if (state.measureType == MeasureType.DensityOfFluxAlphaParticleMeasure(
                    resourceRepository.getAlphaParticlesMeasureName()
                ) && state.lastMeasure?.densityOfFluxAlphaParticle != null
            )
                lastEditTime.visible = true
            else if (state.measureType == MeasureType.DensityOfFluxBetaParticleMeasure(
                    resourceRepository.getBetaParticlesMeasureName()
                ) && state.lastMeasure?.densityOfFluxBetaParticle != null
            )
                lastEditTime.visible = true
        }

        // The nuclide-vector label appears only for gamma measures whose last vector has items; in
        // every other case it is hidden.
        if (state.lastNucluid?.nucluidVector != null && state.lastNucluid?.nucluidVector?.items.isNullOrEmpty()
                .not() && state.measureType == MeasureType.MedGammaMeasure(resourceRepository.getMedGammaMeasureName())
        ) {
            // Text is set only when the vector record has a date; without one, the check below
            // hides the label.
            state.lastNucluid?.measureDate?.let { date ->
                lastNucluidEditTime.text = getString(
                    R.string.last_nucluid_vector_caps_string,
                    DateFormatUtil.format(date)
                )
            }
            lastNucluidEditTime.visible = true
        } else lastNucluidEditTime.visible = false


        // These run after the branches above, so a missing date hides a label whatever the
        // branches set.
        if ((state.lastMeasure?.measureDate) == null)
            lastEditTime.visible = false
        if ((state.lastNucluid?.measureDate) == null)
            lastNucluidEditTime.visible = false

        // The separator is shown only for gamma measures and only when one of the time labels is visible
        last_separator.visible = when {
                lastEditTime
                    .visible -> true
                lastNucluidEditTime
                    .visible -> true
                else -> false
            } && state.measureType is MeasureType.MedGammaMeasure
    }

    /**
     * Formats the fault as "± value%" for relative or "± value unit" for absolute, with the unit
     * from the given string resource. For example, a relative beta fault formatted as 5 gives "±
     * 5%"; NotSelected gives "".
     */
    private fun PointMeasure.MeasureInPoint?.takeNotNull(
        measureType: MeasureType,
        faultType: FaultType,
        dimension: Int
    ): String =
        when (measureType) {
            is MeasureType.MedGammaMeasure -> when (faultType) {
                FaultType.RELATIVE -> "± ${this?.medRelativeFaultToString()}%"
                FaultType.ABSOLUTE -> "± ${this?.medAbsFaultToString()} ${getString(
                    dimension
                )}"
            }
            is MeasureType.DensityOfFluxBetaParticleMeasure -> when (faultType) {
                FaultType.RELATIVE -> "± ${this?.betaRelativeFaultToString()}%"
                FaultType.ABSOLUTE -> "± ${this?.betaAbsFaultToString()} ${getString(
                    dimension
                )}"
            }
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> when (faultType) {
                FaultType.RELATIVE -> "± ${this?.alphaRelativeFaultToString()}%"
                FaultType.ABSOLUTE -> "± ${this?.alphaAbsFaultToString()} ${getString(
                    dimension
                )}"
            }
            else -> ""
        }
    /**
     * Fragment-manager tags the dialog helpers use to find an already open dialog; TAG belongs to
     * the last-nuclide-vector dialog.
     */
    companion object {
        const val EDIT_MEASURE_DIALOG_TAG = "measure_dialog"
        const val NUCLUID_DIALOG_TAG = "add_nucluid_dialog"
        const val TAG = "edit_measure_tag asa"
    }
    /**
     * Writes raw values through toNonAcademicString, but only into fields whose parsed number
     * differs. If the user typed 1.50 and it parses to the state's 1.5, the text is left alone and
     * typing isn't disturbed.
     */
    private fun renderInit(measure: PointMeasure.MeasureInPoint) = withRender {
        measure.medGamma?.let { med ->
            if (medGammaRadiation.isCharged(med))
                medGammaRadiation.setText(med.toNonAcademicString())
        }
        measure.densityOfFluxAlphaParticle?.let { alpha ->
            if (densityOfFluxAlphaParticle.isCharged(alpha))
                densityOfFluxAlphaParticle.setText(alpha.toNonAcademicString())
        }
        measure.densityOfFluxBetaParticle?.let { beta ->
            if (densityOfFluxBetaParticle.isCharged(beta))
                densityOfFluxBetaParticle.setText(beta.toNonAcademicString())
        }
        // A null fault empties its field, while a null value leaves the old text in place.
        if (measure.medGammaFaultRelative == null) {
            medGammaRadiationFaultRelative.setText("")
        }
        if (measure.betaFaultRelative == null) {
            densityOfFluxBetaParticleFaultRelative.setText("")
        }
        if (measure.alphaFaultRelative == null) {
            densityOfFluxAlphaParticleFaultRelative.setText("")
        }
        if (measure.medGammaFaultAbs == null) {
            medGammaRadiationFaultAbs.setText("")
        }
        if (measure.betaFaultAbs == null) {
            densityOfFluxBetaParticleFaultAbs.setText("")
        }
        if (measure.alphaFaultAbs == null) {
            densityOfFluxAlphaParticleFaultAbs.setText("")
        }
        measure.medGammaFaultRelative?.let { med ->
            if (medGammaRadiationFaultRelative.isCharged(med))
                medGammaRadiationFaultRelative.setText(med.toNonAcademicString())
        }
        measure.betaFaultRelative?.let { beta ->
            if (densityOfFluxBetaParticleFaultRelative.isCharged(beta))
                densityOfFluxBetaParticleFaultRelative.setText(beta.toNonAcademicString())
        }
        measure.alphaFaultRelative?.let { alpha ->
            if (densityOfFluxAlphaParticleFaultRelative.isCharged(alpha))
                densityOfFluxAlphaParticleFaultRelative.setText(alpha.toNonAcademicString())
        }
        measure.medGammaFaultAbs?.let { med ->
            if (medGammaRadiationFaultAbs.isCharged(med))
                medGammaRadiationFaultAbs.setText(med.toNonAcademicString())
        }
        measure.betaFaultAbs?.let { beta ->
            if (densityOfFluxBetaParticleFaultAbs.isCharged(beta))
                densityOfFluxBetaParticleFaultAbs.setText(beta.toNonAcademicString())
        }
        measure.alphaFaultAbs?.let { alpha ->
            if (densityOfFluxAlphaParticleFaultAbs.isCharged(alpha))
                densityOfFluxAlphaParticleFaultAbs.setText(alpha.toNonAcademicString())
        }
    }

    /**
     * Same guard as renderInit, but writes the measure's rounded strings. All three value fields
     * use valueToString for the current measure type, and null faults are not cleared here.
     */
    private fun renderFromRounding(
        measure: PointMeasure.MeasureInPoint,
        measureType: MeasureType
    ) = withRender {
        measure.medGamma?.let { med ->
            if (medGammaRadiation.isCharged(med))
                medGammaRadiation.setText(measure.valueToString(measureType))
        }
        measure.densityOfFluxAlphaParticle?.let { alpha ->
            if (densityOfFluxAlphaParticle.isCharged(alpha))
                densityOfFluxAlphaParticle.setText(measure.valueToString(measureType))
        }
        measure.densityOfFluxBetaParticle?.let { beta ->
            if (densityOfFluxBetaParticle.isCharged(beta))
                densityOfFluxBetaParticle.setText(measure.valueToString(measureType))
        }
        measure.medGammaFaultRelative?.let { med ->
            if (medGammaRadiationFaultRelative.isCharged(med))
                medGammaRadiationFaultRelative.setText(measure.medRelativeFaultToString())
        }
        measure.betaFaultRelative?.let { beta ->
            if (densityOfFluxBetaParticleFaultRelative.isCharged(beta))
                densityOfFluxBetaParticleFaultRelative.setText(measure.betaRelativeFaultToString())
        }
        measure.alphaFaultRelative?.let { alpha ->
            if (densityOfFluxAlphaParticleFaultRelative.isCharged(alpha))
                densityOfFluxAlphaParticleFaultRelative.setText(measure.alphaRelativeFaultToString())
        }
        measure.medGammaFaultAbs?.let { med ->
            if (medGammaRadiationFaultAbs.isCharged(med))
                medGammaRadiationFaultAbs.setText(measure.medAbsFaultToString())
        }
        measure.betaFaultAbs?.let { beta ->
            if (densityOfFluxBetaParticleFaultAbs.isCharged(beta))
                densityOfFluxBetaParticleFaultAbs.setText(measure.betaAbsFaultToString())
        }
        measure.alphaFaultAbs?.let { alpha ->
            if (densityOfFluxAlphaParticleFaultAbs.isCharged(alpha))
                densityOfFluxAlphaParticleFaultAbs.setText(measure.alphaAbsFaultToString())
        }
    }

    // True when the field's current number differs from the given value
    private fun EditText.isCharged(value: Double) =
        text.toString().toDoubleOrNull() != value


    /**
     * Only the alpha block is shown; the nuclide-vector button belongs to gamma measures only.
     */
    private fun renderAlphaMeasure() {
        medGammaTextView.visible = false
        medGammaLayout.visible = false
        densityOfFluxBetaTextView.visible = false
        densityOfFluxBetaLayout.visible = false
        densityOfFluxAlphaTextView.visible = true
        densityOfFluxAlphaLayout.visible = true
        addNuclidVector.visible = false
    }

    /**
     * Only the beta block is shown, and the nuclide-vector button is hidden.
     */
    private fun renderBetaMeasure() {
        medGammaTextView.visible = false
        medGammaLayout.visible = false
        densityOfFluxBetaTextView.visible = true
        densityOfFluxBetaLayout.visible = true
        densityOfFluxAlphaTextView.visible = false
        densityOfFluxAlphaLayout.visible = false
        addNuclidVector.visible = false
    }

    /**
     * The gamma block and the nuclide-vector button are shown; alpha and beta are hidden.
     */
    private fun renderMedGammaMeasure() {
        addNuclidVector.visible = true
        medGammaTextView.visible = true
        medGammaLayout.visible = true
        densityOfFluxBetaTextView.visible = false
        densityOfFluxBetaLayout.visible = false
        densityOfFluxAlphaTextView.visible = false
        densityOfFluxAlphaLayout.visible = false
    }

    /**
     * Uses the activity's fragment manager, so lookup and show go through the same manager.
     * executePendingTransactions commits show at once, so a render arriving right after finds the
     * tag and doesn't add a duplicate.
     */
    private fun renderCurrentNucluidDialog() {
        var dialog =
            requireActivity().supportFragmentManager.findFragmentByTag(NUCLUID_DIALOG_TAG)
        if (dialog == null) {
            dialog = AddNucluidVectorFragment.newInstance(scope.name.toString())
            dialog.setDismissCallBack {
                nucluidDialogClosedRelay.accept(Unit)
            }
            dialog.show(requireActivity().supportFragmentManager, NUCLUID_DIALOG_TAG)
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Opens the read-only MeasureInPointDialogFragment when canEdit is false, and the editing
     * variant otherwise. Both are cast to MviBaseDialogFragment to reach setDismissCallBack, and
     * the style is set before show.
     */
    private fun renderMeasureDialog(canEdit: Boolean) {
        var dialog =
            requireActivity().supportFragmentManager.findFragmentByTag(EDIT_MEASURE_DIALOG_TAG)
        if (dialog == null) {
            dialog = (if (!canEdit) MeasureInPointDialogFragment.newInstance(scope.name.toString())
            else EditMeasureInPointDialogFragment.newInstance(scope.name.toString())) as MviBaseDialogFragment<*, *>
            dialog.setDismissCallBack {
                lastMeasureDialogClosedRelay.accept(Unit)
            }
            dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.EditMeasureTheme)
            dialog.show(requireActivity().supportFragmentManager, EDIT_MEASURE_DIALOG_TAG)
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }

    // Text changes made by the user only; updates made while rendering are skipped
    private fun TextView.defaultTextChanges(): Observable<String> {
        // skipInitialValue drops the text present at subscription, so only later edits emit.
        return this.doubleTextChanges()
            .skipInitialValue()
            .map { it.toString() }
            .filter { !isRender() }
    }

    /**
     * Same find-or-create pattern as the other dialogs, choosing the read-only or editable
     * nuclide-vector dialog and reporting dismissal through dialogClosedRelay.
     */
    private fun renderLastNucluidDialog(canEdit: Boolean) {
        var dialog =
            requireActivity().supportFragmentManager.findFragmentByTag(TAG)
        if (dialog == null) {
            dialog = (if (!canEdit) NucluidVectorDialogFragment.newInstance(scope.name.toString())
            else EditNucluidVectorDialogFragment.newInstance(
                scope.name.toString()
            )) as MviBaseDialogFragment<*, *>
            dialog.setDismissCallBack {
                dialogClosedRelay.accept(Unit)
            }
            dialog.show(requireActivity().supportFragmentManager, TAG)
            requireActivity().supportFragmentManager.executePendingTransactions()
        }
    }
}
