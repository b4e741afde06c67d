/*
 * Converts swab point measures to and from stored objects with typed attributes, in the same way
 * as the sampling mapper but with a swab code and a smear type in place of a sample code and
 * depth. toMeasure reads each attribute by its UUID and leaves missing ones null. toObjectEntity
 * and toAttributesForSave turn a measure into one object row plus attribute rows that share
 * measure.id as their object id. toSwabType builds a type directly from an object row. A saved
 * object carries created = true, so when it is read back its measure reports synchronized = false.
 */
package com.torvinix.data.service.preview.mapper

import com.torvinix.data.R
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.DATE_TIME_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.EXECUTOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.POINT_SWAB_ENTITY_UUID
import com.torvinix.data.service.uuids.SMEAR_TYPE_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SWAB_CODE_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import javax.inject.Inject
import org.joda.time.DateTime

public class SwabMapper @Inject constructor(
    private val resourceManager: ResourceManager
) : AbstractMeasureMapper<PointMeasure.SwabMeasure>() {

    override fun toMeasure(objectInfo: ObjectWithAttributeInfo): PointMeasure.SwabMeasure {
        // The value goes through let rather than ?.let, so a missing attribute is passed to
        // DateTime.parse as well; the catch maps every failure to a null date.
        val createDate = objectInfo.attrById(DATE_TIME_ATTRIBUTE_UUID)
            ?.getValue<String?>()
            .let {
                try {
                    DateTime.parse(it)
                } catch (e: Throwable) {
                    null
                }
            }
        // The smear type is stored as a ModelRef, and its id becomes the SwabType uuid;
        // toAttributesForSave writes that uuid back into the ModelRef id.
        val smearTypeModel = objectInfo.attrById(SMEAR_TYPE_ATTRIBUTE_UUID)?.getValue<ModelRef?>()
        val swabType = if (smearTypeModel != null) {
            SwabType(
                uuid = smearTypeModel.id,
                name = smearTypeModel.name
            )
        } else {
            null
        }

        val swabCode = objectInfo.attrById(SWAB_CODE_ATTRIBUTE_UUID)
            ?.getValue<String?>()

        // Executor follows the same ModelRef-to-domain mapping and is null when the attribute is
        // absent.
        val executorModel = objectInfo.attrById(EXECUTOR_ATTRIBUTE_UUID)?.getValue<ModelRef?>()
        val executor = if (executorModel != null) {
            PointMeasure.Executor(
                id = executorModel.id,
                name = executorModel.name
            )
        } else {
            null
        }

        // Only id and synchronized are always set here, and every other field may be null.
        return PointMeasure.SwabMeasure(
            measureDate = createDate?.toDate(),
            id = objectInfo.objectEntity.id,
            executor = executor,
            synchronized = !objectInfo.objectEntity.created,
            swabCode = swabCode,
            swabType = swabType
        )
    }

    /**
     * Takes the type's uuid and name straight from the object row's id and name, giving the same
     * SwabType that toMeasure would build from a ModelRef holding that id and name.
     */
    public fun toSwabType(objectEntity: ObjectEntity): SwabType = SwabType(
        uuid = objectEntity.id,
        name = objectEntity.name
    )

    override fun toAttributesForSave(measure: PointMeasure.SwabMeasure): List<AttributeInfoEntity> {
        val createDate = AttributeInfoEntity(
            attributeId = DATE_TIME_ATTRIBUTE_UUID,
            objectId = measure.id,
            name = String(),
            type = 5, // date-time
            updated = true
        ).apply {
            // This stamps the time of saving rather than measure.measureDate, in a zone-less
            // pattern that DateTime.parse in toMeasure reads back.
            setValue(DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ss"))
        }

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

        // Like executor, the smear type is written as a model reference row only when it is set,
        // so a null type adds no row.
        val swabType = measure.swabType?.let {
            AttributeInfoEntity(
                attributeId = SMEAR_TYPE_ATTRIBUTE_UUID,
                objectId = measure.id,
                name = String(),
                type = 8, // model reference
                updated = true
            ).apply {
                setValue(ModelRef(it.uuid, it.name, null))
            }
        }

        val swabCode = measure.swabCode?.let {
            AttributeInfoEntity(
                attributeId = SWAB_CODE_ATTRIBUTE_UUID,
                objectId = measure.id,
                name = String(),
                type = 2, // string
                updated = true
            ).apply {
                setValue(it)
            }
        }

        // The date row is always included, so the list has between one and four rows in this fixed
        // order.
        return listOfNotNull(createDate, swabType, swabCode, executor)
    }

    /**
     * The fixed entity UUID and created = true mark the row as a new swab measure, and the name is
     * fetched from resourceManager on each call.
     */
    override fun toObjectEntity(measure: PointMeasure.SwabMeasure): ObjectEntity {
        return ObjectEntity(
            id = measure.id,
            name = resourceManager.getString(R.string.swabMeasureName),
            entityId = POINT_SWAB_ENTITY_UUID,
            isCollectionObject = true,
            created = true
        )
    }
}
