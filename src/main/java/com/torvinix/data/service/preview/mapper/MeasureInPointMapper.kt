/*
 * Converts in both directions between a stored point measurement (an object row with its attribute
 * rows) and the domain MeasureInPoint. Reading looks up each attribute by its UUID and casts the
 * untyped stored value, turning a wrong type into AttributeTypeCastException. Writing builds an
 * ObjectEntity and a list of attribute rows, all keyed by the measure's id. Before the rows are
 * built, getMeasure recomputes each relative fault from its absolute fault and measured value
 * through calculateRelativeFault, which rounds to a precision chosen by size. Attributes whose
 * value is null are left out of the saved list.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.ABS_FAULT_OF_ALPHA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ABS_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.ABS_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DENSITY_OF_ALPHA_PARTICLES_FLOW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DENSITY_OF_BETA_PARTICLES_FLOW_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.MED_GAMMA_EMITTING_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_MEASURE_ENTITY_UUID
import com.torvinix.data.service.uuids.RELATIVE_FAULT_OF_ALPHA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RELATIVE_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.exception.AttributeTypeCastException
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure.Executor
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure.MeasureInPoint
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt
import org.joda.time.DateTime

/**
 * Needs a ResourceManager only for two strings: the default object name and the name written into
 * the nucluidVector reference.
 */
class MeasureInPointMapper @Inject constructor(private val resourceManager: ResourceManager) :
    AbstractMeasureMapper<MeasureInPoint>() {

    /**
     * Any attribute that is absent becomes a null field in the result, while a present attribute
     * of the wrong type fails the whole mapping. The nucluidVector and executor references keep
     * only the fields their domain types take.
     */
    override fun toMeasure(objectInfo: ObjectWithAttributeInfo): MeasureInPoint {
        val dateAttr = objectInfo.attrById(DATE_TIME_ATTRIBUTE_UUID)
        // The date is stored as a string, so a non-string value here is reported as
        // AttributeTypeCastException rather than a raw ClassCastException.
        val createDateAttribute: String? = try {
            dateAttr?.getValueByType() as String?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }
        var createDate: DateTime?
        try {
            createDate = DateTime.parse(createDateAttribute)
        } catch (e: Throwable) {
            createDate = null
        }

        // A null result from attrById passes the `as Double?` cast as null. A value of any other
        // type throws ClassCastException, which is rethrown as the domain exception; the blocks
        // below repeat this rule for each numeric attribute.
        val medGammaAttribute: Double? = try {
            objectInfo.attrById(MED_GAMMA_EMITTING_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val densityBetaAttribute: Double? = try {
            objectInfo.attrById(DENSITY_OF_BETA_PARTICLES_FLOW_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val densityAlphaAttribute: Double? = try {
            objectInfo.attrById(DENSITY_OF_ALPHA_PARTICLES_FLOW_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val medGammaAbsFaultAttribute: Double? = try {
            objectInfo.attrById(ABS_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val densityBetaAbsFaultAttribute: Double? = try {
            objectInfo.attrById(ABS_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val densityAlphaAbsFaultAttribute: Double? = try {
            objectInfo.attrById(ABS_FAULT_OF_ALPHA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val medGammaRelativeFaultAttribute: Double? = try {
            objectInfo.attrById(RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val densityBetaRelativeFaultAttribute: Double? = try {
            objectInfo.attrById(RELATIVE_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        val densityAlphaRelativeFaultAttribute: Double? = try {
            objectInfo.attrById(RELATIVE_FAULT_OF_ALPHA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID)
                    ?.getValueByType() as Double?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }

        // The composition reference is stored as a ModelRef; only its id is carried into
        // NucluidVector, and its name is dropped.
        val nucluidVectorAttribute = try {
            objectInfo.attrById(COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID)
                ?.getValueByType() as ModelRef?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }
        val nucluidVector = nucluidVectorAttribute?.let { NucluidVector(it.id) }

        // The executor keeps both the id and the name of its ModelRef.
        val executorModel = try {
            objectInfo.attrById(EXECUTOR_ATTRIBUTE_UUID)
                ?.getValueByType() as ModelRef?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }
        val executor = executorModel?.let { Executor(it.id, it.name) }

        // The arguments are positional, so their order must match MeasureInPoint's constructor.
        // The fourth argument negates the entity's created flag, so entities built by
        // toObjectEntity (created = true) map to false here.
        return MeasureInPoint(
            createDate?.toDate(),
            objectInfo.objectEntity.id,
            executor,
            !objectInfo.objectEntity.created,
            medGammaAttribute,
            medGammaRelativeFaultAttribute,
            medGammaAbsFaultAttribute,
            densityBetaAttribute,
            densityBetaRelativeFaultAttribute,
            densityBetaAbsFaultAttribute,
            densityAlphaAttribute,
            densityAlphaRelativeFaultAttribute,
            densityAlphaAbsFaultAttribute,
            nucluidVector
        )
    }

    /**
     * Reuses the measure's id as the object id, which is the same id every attribute row from
     * toAttributesForSave is keyed by.
     */
    override fun toObjectEntity(measure: MeasureInPoint): ObjectEntity {
        return ObjectEntity(
            id = measure.id,
            name = resourceManager.getString(R.string.measureDefaultName),
            entityId = POINT_MEASURE_ENTITY_UUID,
            isCollectionObject = true,
            created = true
        )
    }

    /**
     * Value attributes use type code 1, the date uses 5 and references use 8. Any value that is
     * null produces no row.
     */
    override fun toAttributesForSave(measure: MeasureInPoint): List<AttributeInfoEntity> {

        // Relative faults are derived before saving, so each saved relative attribute reflects
        // its absolute one.
        val measureInPoint = getMeasure(measure)

        // The date row is always written, with the current time rather than the measure's own
        // date. The format has no zone, and DateTime.parse in toMeasure reads it back.
        val createDateAttribute = createAttributeInfoEntity(
            DATE_TIME_ATTRIBUTE_UUID,
            measureInPoint.id,
            5
        ).apply {
            setValue(DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
        }

        // Written as a ModelRef with a null third field, which is the same shape toMeasure reads
        // back through ModelRef.id and ModelRef.name.
        val executor = measureInPoint.executor?.let { item ->
            createAttributeInfoEntity(
                EXECUTOR_ATTRIBUTE_UUID,
                measureInPoint.id,
                8
            ).apply {
                setValue(ModelRef(item.id, item.name, null))
            }
        }

        val medGammaAttribute = measureInPoint.medGamma?.let {
            createAttributeInfoEntity(
                MED_GAMMA_EMITTING_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        val densityBetaAttribute = measureInPoint.densityOfFluxBetaParticle?.let {
            createAttributeInfoEntity(
                DENSITY_OF_BETA_PARTICLES_FLOW_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        val densityAlphaAttribute = measureInPoint.densityOfFluxAlphaParticle?.let {
            createAttributeInfoEntity(
                DENSITY_OF_ALPHA_PARTICLES_FLOW_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        // When both the value and its absolute fault are present, this is the figure recomputed by
        // getMeasure. Otherwise it is whatever relative fault the caller supplied, saved
        // unchanged.
        val medGammaRelativeFaultAttribute = measureInPoint.medGammaFaultRelative?.let {
            createAttributeInfoEntity(
                RELATIVE_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        val medGammaAbsFaultAttribute = measureInPoint.medGammaFaultAbs?.let {
            createAttributeInfoEntity(
                ABS_FAULT_OF_MED_GAMMA_EMITTING_MEASUREMENT_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        // Follows the same rule as the medGamma relative fault, using the beta density and
        // betaFaultAbs.
        val densityBetaRelativeFaultAttribute = measureInPoint.betaFaultRelative?.let {
            createAttributeInfoEntity(
                RELATIVE_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        val densityBetaAbsFaultAttribute = measureInPoint.betaFaultAbs?.let {
            createAttributeInfoEntity(
                ABS_FAULT_OF_BETA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        // Follows the same rule again, using the alpha density and alphaFaultAbs.
        val densityAlphaRelativeFaultAttribute = measureInPoint.alphaFaultRelative?.let {
            createAttributeInfoEntity(
                RELATIVE_FAULT_OF_ALPHA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        val densityAlphaAbsFaultAttribute = measureInPoint.alphaFaultAbs?.let {
            createAttributeInfoEntity(
                ABS_FAULT_OF_ALPHA_PARTICLES_FLOW_MEASUREMENT_ATTRIBUTE_UUID,
                measureInPoint.id,
                1
            )
                .apply {
                    setValue(it.toDouble())
                }
        }

        // The reference name comes from resources, not from the measure, so every saved vector
        // gets the same name.
        val nucluidAttribute = measureInPoint.nucluidVector?.let {
            createAttributeInfoEntity(
                COMPOSITION_FOR_GAMMA_EMITTING_ISOTOPES_ATTRIBUTE_UUID,
                measureInPoint.id,
                8
            )
                .apply {
                    setValue(ModelRef(it.id, resourceManager.getString(R.string.nucluidVectorEntityName), null))
                }
        }

        // listOfNotNull drops the attributes that were absent. Because the date row is always
        // built, the list is never empty.
        return listOfNotNull(
            createDateAttribute,
            medGammaAttribute,
            densityBetaAttribute,
            densityAlphaAttribute,
            nucluidAttribute,
            executor,
            medGammaAbsFaultAttribute,
            densityAlphaAbsFaultAttribute,
            densityBetaAbsFaultAttribute,
            medGammaRelativeFaultAttribute,
            densityAlphaRelativeFaultAttribute,
            densityBetaRelativeFaultAttribute
        )
    }

    // Fills in the relative fault from the absolute one for each measured value that has both
    private fun getMeasure(measureInPoint: MeasureInPoint): MeasureInPoint {
        // Each step copies the point and the next check reads the updated copy. A relative fault
        // is replaced only when both its absolute fault and its measured value are non-null;
        // otherwise the incoming value is kept.
        var point = measureInPoint
        if (point.medGammaFaultAbs != null && point.medGamma != null)
            point = point.copy(
                medGammaFaultRelative = point.medGamma!!.calculateRelativeFault(
                    point.medGammaFaultAbs!!
                )
            )
        if (point.alphaFaultAbs != null && point.densityOfFluxAlphaParticle != null)
            point = point.copy(
                alphaFaultRelative = point.densityOfFluxAlphaParticle!!.calculateRelativeFault(
                    point.alphaFaultAbs!!
                )
            )
        if (point.betaFaultAbs != null && point.densityOfFluxBetaParticle != null)
            point = point.copy(
                betaFaultRelative = point.densityOfFluxBetaParticle!!.calculateRelativeFault(
                    point.betaFaultAbs!!
                )
            )

        return point
    }

    private fun Double.calculateRelativeFault(faultAbs: Double): Double {
        // A zero measured value returns 100 directly instead of dividing by zero.
        if (this == 0.0) return 100.0
        val relativeFault = ((faultAbs) / this * 100)
        // The pattern sets the precision by magnitude. For example, 0.5 over 2.0 gives 25, which
        // rounds above 10, so "##" gives 25.0. A result of 10.4 rounds to 10, not above 10, so it
        // falls to "#.#" and stays 10.4. The value 0.013 over 2.0 gives 0.65 and uses ".##".
        val pattern = when {
            relativeFault.roundToInt() > 10 -> "##"
            relativeFault > 1.0 -> "#.#"
            else -> ".##"
        }
        val df = NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
        df.applyPattern(pattern)
        // Rounds halves upward in magnitude, so 12.5 under "##" becomes 13.
        df.roundingMode = RoundingMode.HALF_UP
        // Formatting then reparsing is what applies the rounding. Text such as ".65" with no
        // leading digit still parses to 0.65.
        return df.format(relativeFault).toDouble()
    }

    private fun createAttributeInfoEntity(
        attributeId: String,
        measureId: String,
        type: Int
    ): AttributeInfoEntity {
        // Starts with an empty string value, which callers replace through setValue. The row is
        // flagged as updated.
        return AttributeInfoEntity(attributeId, measureId, "", type, updated = true)
    }
}

/**
 * The stored value in the column its type code selects, left untyped for the caller's cast.
 */
private fun AttributeInfoEntity.getValueByType(): Any? = getValue<Any>()
