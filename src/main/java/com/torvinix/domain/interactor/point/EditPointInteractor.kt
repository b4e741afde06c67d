/*
 * Drives the editing of a measuring point. It reports whether the edit differs from the point that
 * was loaded, checks a measure before saving, and ends editing through the 3D repository. Before
 * saving it may offer rounded numbers instead of saving. savePoint takes one point and measure
 * type, then emits either a single check state or the result of the save. checkMeasure and two
 * copy helpers build the rounded measure for whichever measure type is in use.
 */
package com.torvinix.domain.interactor.point

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.ValidationResult
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.EditPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.Room3dRepository

import io.reactivex.Observable

import javax.inject.Inject

class EditPointInteractor @Inject constructor(
    private val repository: EditPointRepository,
    private val room3dRepository: Room3dRepository
) {

    /**
     * NeedToSave is true while the edited point differs from the point loaded for editing.
     */
    fun pointEdited(): Observable<EditPointPartialState> =
        repository.pointEdited()
            .map { EditPointPartialState.NeedToSave(it != repository.initialPoint).partial() }

    /**
     * Closes the editing of the current point.
     */
    fun finishEditPoint() {
        // Editing ends by setting PointNotSelected in the 3D repository. This call does not save,
        // so any unsaved changes are left as they are.
        room3dRepository.editPoint(SelectedPoint.PointNotSelected)
    }

    /**
     * Checks the measure of the current measure type before saving: an incomplete measure gives
     * Error, a fault or value with more digits than allowed gives a Round state (the fault is
     * offered first) unless asking for it is switched off, and otherwise the point is saved and
     * PointSaved follows. Measures other than a reading at a point are saved without checks.
     */
    fun savePoint(askToRoundFault: Boolean, askToRoundValue: Boolean): Observable<EditPointPartialState> =
        repository.getPointAndMeasureType()
            .take(1)
            .switchMap { (measure, measureType) ->
                val check = if (measure is PointMeasure.MeasureInPoint) {
                    // checkMeasure returns null when nothing stops the save. For example, a
                    // complete measure with both asks switched off goes straight to save.
                    checkMeasure(measure, measureType, askToRoundFault, askToRoundValue)
                } else null
                // Because of take(1), exactly one point and type pair is handled. Either one check
                // state is emitted and nothing is saved, or the save runs and PointSaved follows
                // once it completes.
                if (check != null) Observable.just(check) else save()
            }

    /**
     * An error from savePoint ends the stream without PointSaved; it is not mapped to an Error
     * state here.
     */
    private fun save(): Observable<EditPointPartialState> =
        repository.savePoint()
            .andThen(Observable.just(EditPointPartialState.PointSaved.partial()))

    private fun checkMeasure(
        measure: PointMeasure.MeasureInPoint,
        measureType: MeasureType,
        askToRoundFault: Boolean,
        askToRoundValue: Boolean
    ): EditPointPartialState? {
        // Field validation always runs, whatever the asks are set to. A missing or invalid field
        // stops here with an Error that carries the validation result.
        val fields = measureType.validateMeasure(measure)
        if (fields is ValidationResult.Error) return EditPointPartialState.Error(fields)

        // The fault is checked before the value. When both could be rounded and both asks are on,
        // only the fault is offered.
        if (askToRoundFault) {
            val fault = measureType.validateFault(measure)
            if (fault is ValidationResult.CanRound) {
                // rounded is a copy of the measure with the rounded fault written into the field
                // chosen by the measure type and faultType, so the screen receives a ready measure
                // to apply.
                val rounded = measure.withFault(measureType, fault.roundedValue)
                // This when over faultType has no else branch, so every FaultType must have a
                // case. The absolute state also carries numberCount; the relative state does not.
                return when (measure.faultType) {
                    FaultType.ABSOLUTE -> EditPointPartialState.RoundAbsFault(
                        fault.roundedValue.absFaultToString(), fault.numberCount, rounded
                    )
                    FaultType.RELATIVE -> EditPointPartialState.RoundRelativeFault(
                        fault.roundedValue.relativeFaultToString(), rounded
                    )
                }
            }
        }

        // This is reached only when the fault needs no rounding or asking about it is switched
        // off.
        if (askToRoundValue) {
            val value = measureType.validateMeasureValue(measure)
            if (value is ValidationResult.CanRound) {
                return EditPointPartialState.RoundValue(
                    value.roundedValue.toFullStringWithCommas(),
                    measure.withValue(measureType, value.roundedValue)
                )
            }
        }
        // null tells savePoint to go on with the save.
        return null
    }

    /**
     * The fault field of the measure type in use that faultType points to, set to [fault].
     */
    private fun PointMeasure.MeasureInPoint.withFault(measureType: MeasureType, fault: Double) =
        when (measureType) {
            is MeasureType.MedGammaMeasure ->
                if (faultType == FaultType.RELATIVE) copy(medGammaFaultRelative = fault) else copy(medGammaFaultAbs = fault)
            is MeasureType.DensityOfFluxAlphaParticleMeasure ->
                if (faultType == FaultType.RELATIVE) copy(alphaFaultRelative = fault) else copy(alphaFaultAbs = fault)
            is MeasureType.DensityOfFluxBetaParticleMeasure ->
                if (faultType == FaultType.RELATIVE) copy(betaFaultRelative = fault) else copy(betaFaultAbs = fault)
            else -> this
        }

    /**
     * Writes value into the value field of the measure type in use, using a data-class copy. For
     * any other measure type the same measure is returned.
     */
    private fun PointMeasure.MeasureInPoint.withValue(measureType: MeasureType, value: Double) =
        when (measureType) {
            is MeasureType.MedGammaMeasure -> copy(medGamma = value)
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> copy(densityOfFluxAlphaParticle = value)
            is MeasureType.DensityOfFluxBetaParticleMeasure -> copy(densityOfFluxBetaParticle = value)
            else -> this
        }
}
