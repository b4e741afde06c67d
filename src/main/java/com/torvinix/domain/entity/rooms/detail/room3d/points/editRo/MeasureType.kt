/*
 * Defines the measure kinds offered as spinner items, each with a fixed uuid, and the per-kind
 * rules for filtering and validating a PointMeasure. The base class holds permissive defaults:
 * accept every measure, never match the nucluid filter, and report every check as Valid. The three
 * numeric kinds override these to read their own value and fault fields from
 * PointMeasure.MeasureInPoint. Their fault and value checks choose the relative or absolute fault
 * field by the measure's faultType, then pass it through the protected helpers to a new
 * MeasureValidation.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editRo

import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType

sealed class MeasureType(
    override val uuid: String,
    override val name: String
) : SpinnerItem {

    /**
     * Keeps every base default, so filtering with it lets all measures through and every
     * validation returns Valid.
     */
    object NotSelected : MeasureType(uuid = "-1", name = "")

    /**
     * Default keeps every measure. Only kinds that own a value field narrow it.
     */
    open fun filterPredicate(it: PointMeasure): Boolean { return true }
    /**
     * Default matches nothing. Only MedGammaMeasure overrides it.
     */
    open fun filterNucluid(it: PointMeasure): Boolean { return false }

    open fun validateMeasure(it: PointMeasure): ValidationResult { return ValidationResult.Valid }
    open fun validateFault(it: PointMeasure): ValidationResult { return ValidationResult.Valid }
    open fun validateMeasureValue(it: PointMeasure): ValidationResult { return ValidationResult.Valid }

    /**
     * A null value or fault returns EmptyAll before any arithmetic. For example, value 200 with
     * fault 5 and toAbsFault gives faultAbs = 200 * 5 / 100 = 10, while toAbsFault = false passes
     * 5 through unchanged.
     */
    protected fun validateValueWithCheck(value: Double?, fault: Double?, faultType: FaultType, toAbsFault: Boolean = true): ValidationResult {
        return if (value == null || fault == null) {
            ValidationResult.Error.EmptyAll
        } else {
            // With toAbsFault the fault is a percentage of the value
            val faultAbs = if (toAbsFault) { value * fault / 100 } else { fault }
            MeasureValidation().validateValue(value = value, absFault = faultAbs, faultType = faultType)
        }
    }


    /**
     * A null fault stops at EmptyFault. Otherwise the fault and its type go to MeasureValidation.
     */
    protected fun validateFaultWithCheck(fault: Double?, faultType: FaultType): ValidationResult {
        return if (fault == null) {
            ValidationResult.Error.EmptyFault
        } else MeasureValidation().validateFault(fault = fault, type = faultType)
    }

    /**
     * uuid "1". This is the one kind that overrides filterNucluid, matching points whose
     * nucluidVector is set.
     */
    data class MedGammaMeasure(override val name: String) : MeasureType(uuid = "1", name = name) {
        override fun filterPredicate(it: PointMeasure): Boolean {
            return it is PointMeasure.MeasureInPoint && it.medGamma != null
        }

        override fun filterNucluid(it: PointMeasure): Boolean {
            return it is PointMeasure.MeasureInPoint && it.nucluidVector != null
        }

        /**
         * Assumes a MeasureInPoint. Any other PointMeasure subtype makes the cast throw
         * ClassCastException, and the same holds for every override below.
         */
        override fun validateMeasure(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            val result = MeasureValidation().validateFields(it.medGamma, it.medGammaFaultRelative, it.medGammaFaultAbs)
            // When all three gamma fields are empty, the result becomes Valid as long as a
            // nucluidVector exists, so a point carrying only nucluid data passes. Every other
            // result is returned unchanged.
            return if (result == ValidationResult.Error.EmptyAll) {
                if (it.nucluidVector != null) ValidationResult.Valid else result
            } else {
                result
            }
        }

        override fun validateFault(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            // The when is used as an expression, so its branches must cover every FaultType. A new
            // FaultType value needs a branch here and in each matching when below.
            return when (it.faultType) {
                FaultType.RELATIVE -> validateFaultWithCheck(fault = it.medGammaFaultRelative, faultType = it.faultType)
                FaultType.ABSOLUTE -> validateFaultWithCheck(fault = it.medGammaFaultAbs, faultType = it.faultType)
            }
        }

        override fun validateMeasureValue(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return when (it.faultType) {
                // RELATIVE treats the fault as a percentage and converts it (value 50, fault 4
                // gives absolute fault 2). ABSOLUTE passes toAbsFault = false, so the stored
                // absolute fault is used as is.
                FaultType.RELATIVE -> validateValueWithCheck(value = it.medGamma, fault = it.medGammaFaultRelative, faultType = it.faultType)
                FaultType.ABSOLUTE -> validateValueWithCheck(value = it.medGamma, fault = it.medGammaFaultAbs, faultType = it.faultType, toAbsFault = false)
            }
        }
    }
    /**
     * uuid "2". Unlike MedGammaMeasure it has no nucluid fallback, so empty alpha fields return
     * the validateFields result directly, and filterNucluid stays false.
     */
    data class DensityOfFluxAlphaParticleMeasure(override val name: String) : MeasureType("2", name = name) {
        override fun filterPredicate(it: PointMeasure): Boolean {
            return it is PointMeasure.MeasureInPoint && it.densityOfFluxAlphaParticle != null
        }

        override fun validateMeasure(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return MeasureValidation().validateFields(it.densityOfFluxAlphaParticle, it.alphaFaultRelative, it.alphaFaultAbs)
        }

        override fun validateFault(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return when (it.faultType) {
                FaultType.RELATIVE -> validateFaultWithCheck(fault = it.alphaFaultRelative, faultType = it.faultType)
                FaultType.ABSOLUTE -> validateFaultWithCheck(fault = it.alphaFaultAbs, faultType = it.faultType)
            }
        }

        override fun validateMeasureValue(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return when (it.faultType) {
                FaultType.RELATIVE -> validateValueWithCheck(
                    value = it.densityOfFluxAlphaParticle,
                    fault = it.alphaFaultRelative,
                    faultType = it.faultType
                )
                FaultType.ABSOLUTE -> validateValueWithCheck(
                    value = it.densityOfFluxAlphaParticle,
                    fault = it.alphaFaultAbs,
                    faultType = it.faultType,
                    toAbsFault = false
                )
            }
        }
    }
    /**
     * uuid "3". Mirrors the alpha kind field for field, using the beta value and beta fault
     * fields.
     */
    data class DensityOfFluxBetaParticleMeasure(override val name: String) : MeasureType("3", name = name) {
        override fun filterPredicate(it: PointMeasure): Boolean {
            return it is PointMeasure.MeasureInPoint && it.densityOfFluxBetaParticle != null
        }

        override fun validateMeasure(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return MeasureValidation().validateFields(it.densityOfFluxBetaParticle, it.betaFaultRelative, it.betaFaultAbs)
        }

        override fun validateFault(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return when (it.faultType) {
                FaultType.RELATIVE -> validateFaultWithCheck(fault = it.betaFaultRelative, faultType = it.faultType)
                FaultType.ABSOLUTE -> validateFaultWithCheck(fault = it.betaFaultAbs, faultType = it.faultType)
            }
        }

        override fun validateMeasureValue(it: PointMeasure): ValidationResult {
            it as PointMeasure.MeasureInPoint
            return when (it.faultType) {
                FaultType.RELATIVE -> validateValueWithCheck(
                    value = it.densityOfFluxBetaParticle,
                    fault = it.betaFaultRelative,
                    faultType = it.faultType
                )
                FaultType.ABSOLUTE -> validateValueWithCheck(
                    value = it.densityOfFluxBetaParticle,
                    fault = it.betaFaultAbs,
                    faultType = it.faultType,
                    toAbsFault = false
                )
            }
        }
    }
    /**
     * Swab ("4") and Sampling ("5") override nothing. The filter accepts every measure, and all
     * three validations return Valid.
     */
    data class Swab(override val name: String) : MeasureType("4", name = name)
    data class Sampling(override val name: String) : MeasureType("5", name = name)
}
