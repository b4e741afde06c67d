/*
 * Models what was recorded at a point as a sealed set of kinds: radiation readings with their
 * faults, a swab, a sampling, and an empty singleton. MeasureInPoint holds three readings (MED
 * gamma, beta flux density and alpha flux density), each with a relative and an absolute fault,
 * and turns them into display text through the helpers valueToFaultRank, absFaultToString and
 * relativeFaultToString. A MeasureType argument picks the reading. valueToString picks the fault
 * kind from which fault field is set, while faultToString follows the stored faultType, so the two
 * can use different kinds for the same record.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureValidation
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.interactor.point.absFaultToString
import com.torvinix.domain.interactor.point.relativeFaultToString
import com.torvinix.domain.interactor.point.valueToFaultRank
import java.util.Date

/**
 * Every subclass overrides these four properties in its own constructor and also passes them to
 * this one, so reads go through the subclass's properties.
 */
sealed class PointMeasure(
    open var id: String = "",
    open var executor: Executor? = null,
    open var synchronized: Boolean = false,
    open val measureDate: Date? = null,
) {
    data class MeasureInPoint(
        override val measureDate: Date? = null,
        override var id: String = "",
        override var executor: Executor? = null,
        override var synchronized: Boolean = false,

        val medGamma: Double? = null,
        val medGammaFaultRelative: Double? = null,
        val medGammaFaultAbs: Double? = null,

        val densityOfFluxBetaParticle: Double? = null,
        val betaFaultRelative: Double? = null,
        val betaFaultAbs: Double? = null,

        val densityOfFluxAlphaParticle: Double? = null,
        val alphaFaultRelative: Double? = null,
        val alphaFaultAbs: Double? = null,

        val nucluidVector: NucluidVector? = null,

        val faultType: FaultType = FaultType.RELATIVE,
    ) : PointMeasure(id, executor, synchronized, measureDate) {

        /**
         * True only when every reading and fault is null and the nuclide vector is null or has no
         * items; id, executor, synchronized and measureDate play no part. A null vector makes
         * items null, which isNullOrEmpty counts as empty.
         */
        val needToDelete: Boolean
            get() = this.medGamma == null &&
                    this.medGammaFaultRelative == null &&
                    this.medGammaFaultAbs == null &&
                    this.densityOfFluxBetaParticle == null &&
                    this.betaFaultRelative == null &&
                    this.betaFaultAbs == null &&
                    this.densityOfFluxAlphaParticle == null &&
                    this.alphaFaultRelative == null &&
                    this.alphaFaultAbs == null &&
                    this.nucluidVector?.items.isNullOrEmpty()

        /**
         * Returns RELATIVE when the chosen reading's relative fault is set and ABSOLUTE otherwise,
         * even if the absolute fault is also null. The faultType field is not read. Any other
         * MeasureType gives RELATIVE.
         */
        fun takeNotNullFaultType(measureType: MeasureType): FaultType {
            return when (measureType) {
                is MeasureType.MedGammaMeasure -> {
                    when {
                        this.medGammaFaultRelative != null -> FaultType.RELATIVE
                        else -> FaultType.ABSOLUTE
                    }
                }

                is MeasureType.DensityOfFluxAlphaParticleMeasure -> {
                    when {
                        this.alphaFaultRelative != null -> FaultType.RELATIVE
                        else -> FaultType.ABSOLUTE
                    }
                }

                is MeasureType.DensityOfFluxBetaParticleMeasure -> {
                    when {
                        this.betaFaultRelative != null -> FaultType.RELATIVE
                        else -> FaultType.ABSOLUTE
                    }
                }

                else -> FaultType.RELATIVE
            }
        }

        /**
         * Returns an empty string for other measure types, whereas faultToString returns
         * returnIfNull for them.
         */
        fun valueToString(measureType: MeasureType): String? = when (measureType) {
            is MeasureType.MedGammaMeasure -> this.medValueToString(measureType)
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> this.alphaValueToString(measureType)
            is MeasureType.DensityOfFluxBetaParticleMeasure -> this.betaValueToString(measureType)
            else -> ""
        }

        /**
         * Chooses between the relative and absolute text by the stored faultType, not by which
         * fault is present. So a record with faultType RELATIVE but only an absolute fault formats
         * the null relative fault.
         */
        fun faultToString(measureType: MeasureType, returnIfNull: String = "-"): String = when (measureType) {
            is MeasureType.MedGammaMeasure -> this.medFaultToString(returnIfNull)
            is MeasureType.DensityOfFluxAlphaParticleMeasure -> this.alphaFaultToString(returnIfNull)
            is MeasureType.DensityOfFluxBetaParticleMeasure -> this.betaFaultToString(returnIfNull)
            else -> returnIfNull
        }

        /**
         * MED gamma methods
         * */

        private fun medValueToString(measureType: MeasureType) = when (this.takeNotNullFaultType(measureType)) {
            // Throws "value is null" when the relative fault is set but medGamma is not. The fault
            // null check throws "fault is null".
            FaultType.RELATIVE -> this.medGammaFaultRelative?.let { fault ->
                this.medGamma?.let {
                    // The relative fault is a percentage, turned into an absolute one before
                    // rounding. For example, a value of 2.0 with a 10 percent fault gives 2.0 * 10
                    // / 100.0 = 0.2, which absFaultRounding rounds and valueToFaultRank then
                    // formats with the value.
                    val relativeFaultMultiplied = it * fault / 100.0
                    valueToFaultRank(
                        value = this.medGamma,
                        fault = MeasureValidation().absFaultRounding(relativeFaultMultiplied)
                    )
                } ?: throw IllegalStateException("value is null")
            } ?: throw IllegalStateException("fault is null")

            // Passes the value and the absolute fault through as they are, nulls included, and
            // throws nothing itself.
            FaultType.ABSOLUTE -> valueToFaultRank(
                value =  this.medGamma,
                fault = this.medGammaFaultAbs
            )
        }

        /**
         * Follows faultType only; the alpha and beta versions below work the same way on their own
         * fields.
         */
        private fun medFaultToString(returnIfNull: String): String {
            return when (this.faultType) {
                FaultType.RELATIVE -> {
                    this.medRelativeFaultToString(returnIfNull)
                }

                FaultType.ABSOLUTE -> {
                    this.medAbsFaultToString(returnIfNull)
                }
            }
        }

        private fun alphaFaultToString(returnIfNull: String): String {
            return when (this.faultType) {
                FaultType.RELATIVE -> {
                    this.alphaRelativeFaultToString(returnIfNull)
                }

                FaultType.ABSOLUTE -> {
                    this.alphaAbsFaultToString(returnIfNull)
                }
            }
        }

        private fun betaFaultToString(returnIfNull: String): String {
            return when (this.faultType) {
                FaultType.RELATIVE -> {
                    this.betaRelativeFaultToString(returnIfNull)
                }

                FaultType.ABSOLUTE -> {
                    this.betaAbsFaultToString(returnIfNull)
                }
            }
        }

        /**
         * Formats the absolute fault whatever faultType says. Its default placeholder matches
         * faultToString's default.
         */
        fun medAbsFaultToString(returnIfNull: String = "-"): String {
            return absFaultToString(this.medGammaFaultAbs, returnIfNull)
        }

        fun medRelativeFaultToString(returnIfNull: String = "-"): String {
            return relativeFaultToString(this.medGammaFaultRelative, returnIfNull)
        }

        /**
         * Public, and the fault kind comes from takeNotNullFaultType with the given type. Passing
         * a non-alpha type therefore decides the kind from another reading's relative fault, or
         * picks RELATIVE for unlisted types, and the relative branch then throws if
         * alphaFaultRelative is null.
         */
        fun alphaValueToString(measureType: MeasureType) = when (this.takeNotNullFaultType(measureType)) {
            FaultType.RELATIVE -> this.alphaFaultRelative?.let { fault ->
                this.densityOfFluxAlphaParticle?.let {
                    // Same percentage conversion as for MED gamma: a flux of 50.0 with a 4 percent
                    // fault gives an absolute fault of 2.0 before rounding.
                    val relativeFaultMultiplied = it * fault / 100.0
                    valueToFaultRank(
                        value = this.densityOfFluxAlphaParticle,
                        fault = MeasureValidation().absFaultRounding(relativeFaultMultiplied)
                    )
                } ?: throw IllegalStateException("value is null")
            } ?: throw IllegalStateException("fault is null")

            FaultType.ABSOLUTE -> valueToFaultRank(
                value =  this.densityOfFluxAlphaParticle,
                fault = this.alphaFaultAbs
            )
        }

        fun alphaAbsFaultToString(returnIfNull: String = "-"): String {
            return absFaultToString(this.alphaFaultAbs, returnIfNull)
        }

        fun alphaRelativeFaultToString(returnIfNull: String = "-"): String {
            return relativeFaultToString(this.alphaFaultRelative, returnIfNull)
        }

        /**
         * Mirrors alphaValueToString for the beta fields, with the same dependence on the
         * measureType passed in.
         */
        fun betaValueToString(measureType: MeasureType) = when (this.takeNotNullFaultType(measureType)) {
            FaultType.RELATIVE -> this.betaFaultRelative?.let { fault ->
                this.densityOfFluxBetaParticle?.let {
                    // A flux of 30.0 with a 5 percent fault gives 1.5 here before
                    // absFaultRounding.
                    val relativeFaultMultiplied = it * fault / 100.0
                    valueToFaultRank(
                        value = this.densityOfFluxBetaParticle,
                        fault = MeasureValidation().absFaultRounding(relativeFaultMultiplied)
                    )
                } ?: throw IllegalStateException("value is null")
            } ?: throw IllegalStateException("fault is null")

            FaultType.ABSOLUTE -> valueToFaultRank(
                value =  this.densityOfFluxBetaParticle,
                fault = this.betaFaultAbs
            )
        }

        fun betaAbsFaultToString(returnIfNull: String = "-"): String {
            return absFaultToString(this.betaFaultAbs, returnIfNull)
        }

        fun betaRelativeFaultToString(returnIfNull: String = "-"): String {
            return relativeFaultToString(this.betaFaultRelative, returnIfNull)
        }
    }

    /**
     * Carries only identification of the swab; none of the formatting above applies to it.
     */
    data class SwabMeasure(
        override val measureDate: Date? = null,
        override var id: String = "",
        override var executor: Executor? = null,
        override var synchronized: Boolean = false,

        val swabCode: String? = null,
        val swabType: SwabType? = null,
    ) : PointMeasure(
        id,
        executor,
        synchronized,
        measureDate,
    )

    /**
     * Adds a sampling code and a depth, both nullable, with no formatting or checks.
     */
    data class SamplingMeasure(
        override val measureDate: Date? = null,
        override var id: String = "",
        override var executor: Executor? = null,
        override var synchronized: Boolean = false,

        val samplingCode: String? = null,
        val pollutionDepth: Double? = null,
    ) : PointMeasure(
        id,
        executor,
        synchronized,
        measureDate,
    )

    /**
     * A single shared instance with the defaults: empty id, no executor, not synchronized and no
     * date. Its id, executor and synchronized are inherited vars, so assigning them changes the
     * one instance seen by every user.
     */
    object EmptyMeasure : PointMeasure(
        id = "",
        executor = null,
        synchronized = false,
        measureDate = null
    )

    /**
     * A plain class rather than a data class, so two Executors are equal only if they are the same
     * object. This also affects equals on the data classes that hold one.
     */
    class Executor(
        val id: String = "",
        val name: String = ""
    )
}
