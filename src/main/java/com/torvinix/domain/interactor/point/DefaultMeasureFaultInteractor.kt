/*
 * Edits the default MED, ALPHA and BETTA measure faults, keeping a saved baseline and a working
 * copy of each. init loads the baselines, resets the copies to them and clears any rounding
 * suggestions. Each change handler edits one copy and reports whether it now differs from its
 * baseline. save validates the edited values and either asks the user to round or persists at
 * once. saveNewFault(round = true) uses the rounded values that save stored, so save must run
 * before it.
 */
package com.torvinix.domain.interactor.point

import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFault
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFault.Companion.toDouble
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFaultPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureValidation
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.ValidationResult
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.repository.DefaultMeasureFaultRepository
import com.torvinix.domain.entity.rooms.detail.room3d.points.ifCorrect
import com.torvinix.domain.entity.rooms.detail.room3d.points.ifDifferent
import com.torvinix.domain.entity.rooms.detail.room3d.points.isCorrectAndDifferent
import io.reactivex.Observable
import javax.inject.Inject

class DefaultMeasureFaultInteractor @Inject constructor(
    private val repository: DefaultMeasureFaultRepository
) {
    /**
     * These three fields are set only by save, from CanRound results, and read by saveNewFault
     * when round is true. init clears them.
     */
    private var roundedMedFault: Double? = null
    private var roundedAlphaFault: Double? = null
    private var roundedBettaFault: Double? = null
    /**
     * Baselines from the last init; until init delivers a value, each one only carries its measure
     * type.
     */
    private var currentDefaultMed = DefaultMeasureFault(measureType = MeasureType.MED)
    private var currentDefaultAlpha = DefaultMeasureFault(measureType = MeasureType.ALPHA)
    private var currentDefaultBetta = DefaultMeasureFault(measureType = MeasureType.BETTA)
    /**
     * Working copies that the handlers edit; they are compared with the baselines above.
     */
    private var copyOfCurrentMed = DefaultMeasureFault(measureType = MeasureType.MED)
    private var copyOfCurrentAlpha = DefaultMeasureFault(measureType = MeasureType.ALPHA)
    private var copyOfCurrentBetta = DefaultMeasureFault(measureType = MeasureType.BETTA)

    fun init(): Observable<DefaultMeasureFaultPartialState> {
        return repository.getDefaultMeasureFaults().map {
            roundedMedFault = null
            roundedAlphaFault = null
            roundedBettaFault = null
            // A null element of the loaded triple keeps the previous baseline. Each copy is then
            // set to its baseline, so new edits start from the saved values.
            currentDefaultMed = it.first ?: currentDefaultMed
            copyOfCurrentMed = currentDefaultMed
            currentDefaultAlpha = it.second ?: currentDefaultAlpha
            copyOfCurrentAlpha = currentDefaultAlpha
            currentDefaultBetta = it.third ?: currentDefaultBetta
            copyOfCurrentBetta = currentDefaultBetta
            DefaultMeasureFaultPartialState.SavedDefaultMeasureFault(
                med = currentDefaultMed,
                alpha = currentDefaultAlpha,
                betta = currentDefaultBetta
            )
        }
    }

    /**
     * Each handler builds a new copy with one field replaced and then compares it with that type's
     * baseline.
     */
    fun alphaFaultChanged(value: String): Observable<DefaultMeasureFaultPartialState> {
        copyOfCurrentAlpha = copyOfCurrentAlpha.copy(fault = value)
        return compare(copyOfCurrentAlpha, currentDefaultAlpha)
    }

    // Changed only if the items differ and at least one of them has a non-empty fault
    private fun compare(item1: DefaultMeasureFault, item2: DefaultMeasureFault): Observable<DefaultMeasureFaultPartialState> {
        // Both faults empty counts as unchanged even when other fields differ. For example,
        // baseline ("", enabled) against copy ("", disabled) gives NotChanged.
        return if (item1 != item2 && (item1.fault != "" || item2.fault != "")) Observable.just(
            DefaultMeasureFaultPartialState.Changed(item1.measureType)
        ) else Observable.just(
            DefaultMeasureFaultPartialState.NotChanged(item1.measureType)
        )
    }

    fun bettaFaultChanged(value: String): Observable<DefaultMeasureFaultPartialState> {
        copyOfCurrentBetta = copyOfCurrentBetta.copy(fault = value)
        return compare(copyOfCurrentBetta, currentDefaultBetta)
    }


    fun medFaultChanged(value: String): Observable<DefaultMeasureFaultPartialState> {
        copyOfCurrentMed = copyOfCurrentMed.copy(fault = value)
        return compare(copyOfCurrentMed, currentDefaultMed)
    }

    fun alphaFaultEnabled(value: Boolean): Observable<DefaultMeasureFaultPartialState> {
        copyOfCurrentAlpha = copyOfCurrentAlpha.copy(isEnabled = value)
        return compare(copyOfCurrentAlpha, currentDefaultAlpha)
    }

    fun bettaFaultEnabled(value: Boolean): Observable<DefaultMeasureFaultPartialState> {
        copyOfCurrentBetta = copyOfCurrentBetta.copy(isEnabled = value)
        return compare(copyOfCurrentBetta, currentDefaultBetta)
    }

    fun medFaultEnabled(value: Boolean): Observable<DefaultMeasureFaultPartialState> {
        copyOfCurrentMed = copyOfCurrentMed.copy(isEnabled = value)
        return compare(copyOfCurrentMed, currentDefaultMed)
    }

    fun save(): Observable<DefaultMeasureFaultPartialState> {
        // Each value is parsed, and it is dropped to null unless isCorrectAndDifferent holds
        // against its baseline. A dropped value gets no validation result and no rounding
        // suggestion.
        var newMedDouble = copyOfCurrentMed.toDouble()
        var newAlphaDouble = copyOfCurrentAlpha.toDouble()
        var newBettaDouble = copyOfCurrentBetta.toDouble()
        val validator = MeasureValidation()
        if (!newMedDouble.isCorrectAndDifferent(
                currentDefaultMed
            )
        ) newMedDouble = null
        val medValidation =
            newMedDouble?.let { validator.validateFault(it, FaultType.RELATIVE) }
        if (!newAlphaDouble.isCorrectAndDifferent(
                currentDefaultAlpha
            )
        ) newAlphaDouble = null
        val alphaValidation =
            newAlphaDouble?.let { validator.validateFault(it, FaultType.RELATIVE) }
        if (!newBettaDouble.isCorrectAndDifferent(
                currentDefaultBetta
            )
        ) newBettaDouble = null
        val bettaValidation =
            newBettaDouble?.let { validator.validateFault(it, FaultType.RELATIVE) }
        // Only a CanRound result keeps a rounded value. Any other result, or none, stores null, so
        // a suggestion from an earlier save never carries over.
        roundedMedFault = (medValidation as? ValidationResult.CanRound)?.roundedValue
        roundedAlphaFault = (alphaValidation as? ValidationResult.CanRound)?.roundedValue
        roundedBettaFault = (bettaValidation as? ValidationResult.CanRound)?.roundedValue
        // If any type can be rounded, the method emits AskToRound and does not save. Each such
        // type gets a pair of the typed text and the rounded text, and the others get null.
        // Otherwise it saves straight away, without rounding.
        return if (listOfNotNull(medValidation, alphaValidation, bettaValidation).filterIsInstance<ValidationResult.CanRound>()
                .isNotEmpty()
        )
            Observable.just(
                DefaultMeasureFaultPartialState.AskToRound(
                    medFault = roundedMedFault?.let {
                         copyOfCurrentMed.fault to
                                relativeFaultToString(it)
                    },
                    alphaFault = roundedAlphaFault?.let {
                        copyOfCurrentAlpha.fault to
                                relativeFaultToString(it)
                    },
                    bettaFault = roundedBettaFault?.let {
                        copyOfCurrentBetta.fault to
                                relativeFaultToString(it)
                    }
                )
            )
        else saveNewFault()
    }

    /**
     * When round is true, each type with a stored rounded value has its working fault replaced by
     * that value as text. This happens before the correctness and difference checks below.
     */
    fun saveNewFault(round: Boolean = false): Observable<DefaultMeasureFaultPartialState> {
        if (round) {
            roundedMedFault?.let { copyOfCurrentMed = copyOfCurrentMed.copy(fault = relativeFaultToString(it)) }
            roundedAlphaFault?.let { copyOfCurrentAlpha = copyOfCurrentAlpha.copy(fault = relativeFaultToString(it)) }
            roundedBettaFault?.let { copyOfCurrentBetta = copyOfCurrentBetta.copy(fault = relativeFaultToString(it)) }
        }
        // A type is sent only if its copy passes ifCorrect and then ifDifferent against the
        // baseline. Otherwise the repository receives an empty fault that carries only the measure
        // type.
        val med =
            copyOfCurrentMed.ifCorrect()?.ifDifferent(currentDefaultMed)
        val alpha =
            copyOfCurrentAlpha.ifCorrect()?.ifDifferent(currentDefaultAlpha)
        val betta =
            copyOfCurrentBetta.ifCorrect()?.ifDifferent(currentDefaultBetta)
        // Saved is emitted only after the repository call completes; a failure is passed on
        // instead.
        return repository.saveNewFault(
            med = med ?: DefaultMeasureFault(measureType = MeasureType.MED),
            alpha = alpha ?: DefaultMeasureFault(measureType = MeasureType.ALPHA),
            betta = betta ?: DefaultMeasureFault(measureType = MeasureType.BETTA)
        )
            .andThen(Observable.just(DefaultMeasureFaultPartialState.Saved))
    }
}
