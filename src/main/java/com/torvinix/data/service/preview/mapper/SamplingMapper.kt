/*
 * Converts sampling point measures to and from stored objects with typed attributes. toMeasure
 * reads the date, sample code, pollution depth and executor attributes by their UUIDs and leaves
 * any missing one null. toObjectEntity and toAttributesForSave split a measure into one object row
 * and its attribute rows, all keyed on measure.id so the attributes stay tied to the object. The
 * created flag carries sync state across the round trip: a saved object is marked created, so
 * reading it back gives synchronized = false.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.DEPTH_OF_POLLUTION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_SAMPLING_ENTITY_UUID
import com.torvinix.data.service.uuids.SAMPLE_CODE_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import javax.inject.Inject
import org.joda.time.DateTime

public class SamplingMapper @Inject constructor(
    private val resourceManager: ResourceManager
) : AbstractMeasureMapper<PointMeasure.SamplingMeasure>() {

    override fun toMeasure(objectInfo: ObjectWithAttributeInfo): PointMeasure.SamplingMeasure {
        // This uses plain let, not ?.let, so a missing attribute still reaches DateTime.parse; the
        // catch turns any parse failure, including that one, into a null date instead of an
        // exception.
        val createDate = objectInfo.attrById(DATE_TIME_ATTRIBUTE_UUID)
            ?.getValue<String?>()
            .let {
                try {
                    DateTime.parse(it)
                } catch (e: Throwable) {
                    null
                }
            }
        val samplingCode = objectInfo.attrById(SAMPLE_CODE_ATTRIBUTE_UUID)
            ?.getValue<String?>()

        val pollutionDepth = objectInfo.attrById(DEPTH_OF_POLLUTION_ATTRIBUTE_UUID)
            ?.getValue<Double?>()

        // A ModelRef becomes an Executor with the same id and name, and toAttributesForSave does
        // the reverse.
        val executorModel = objectInfo.attrById(EXECUTOR_ATTRIBUTE_UUID)?.getValue<ModelRef?>()
        val executor = if (executorModel != null) {
            PointMeasure.Executor(
                id = executorModel.id,
                name = executorModel.name
            )
        } else {
            null
        }

        // Only id and synchronized are always set, so callers get a measure even from an object
        // that has no attributes.
        return PointMeasure.SamplingMeasure(
            measureDate = createDate?.toDate(),
            id = objectInfo.objectEntity.id,
            executor = executor,
            synchronized = !objectInfo.objectEntity.created,
            samplingCode = samplingCode,
            pollutionDepth = pollutionDepth
        )
    }

    /**
     * The name is looked up through resourceManager on each call, and isCollectionObject and
     * created are fixed to true for every measure saved here.
     */
    override fun toObjectEntity(measure: PointMeasure.SamplingMeasure): ObjectEntity {
        return ObjectEntity(
            id = measure.id,
            name = resourceManager.getString(R.string.samplingMeasureName),
            entityId = POINT_SAMPLING_ENTITY_UUID,
            isCollectionObject = true,
            created = true
        )
    }

    override fun toAttributesForSave(measure: PointMeasure.SamplingMeasure): List<AttributeInfoEntity> {
        val createDate = AttributeInfoEntity(
            attributeId = DATE_TIME_ATTRIBUTE_UUID,
            objectId = measure.id,
            name = String(),
            type = 5, // date-time
            updated = true
        ).apply {
            // This stamps the time of saving, not measure.measureDate, in a zone-less pattern that
            // DateTime.parse in toMeasure reads back.
            setValue(DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
        }

        // Each optional field yields an attribute only when it is set, so a cleared value writes
        // no row rather than an empty one.
        val executor = measure.executor?.let {
            AttributeInfoEntity(
                attributeId = EXECUTOR_ATTRIBUTE_UUID,
                objectId = measure.id,
                name = String(),
                type = 8, // model reference
                updated = true
            ).apply {
                setValue(ModelRef(it.id, it.name, null))
            }
        }

        val samplingCode = measure.samplingCode?.let {
            AttributeInfoEntity(
                attributeId = SAMPLE_CODE_ATTRIBUTE_UUID,
                objectId = measure.id,
                name = String(),
                type = 2, // string
                updated = true
            ).apply {
                setValue(it)
            }
        }

        val pollutionDepth = measure.pollutionDepth?.let {
            AttributeInfoEntity(
                attributeId = DEPTH_OF_POLLUTION_ATTRIBUTE_UUID,
                objectId = measure.id,
                name = String(),
                type = 1, // number
                updated = true
            ).apply {
                setValue(it.toDouble())
            }
        }

        // The date row is always present, so the list holds between one and four entries in this
        // fixed order.
        return listOfNotNull(createDate, samplingCode, pollutionDepth, executor)
    }
}
