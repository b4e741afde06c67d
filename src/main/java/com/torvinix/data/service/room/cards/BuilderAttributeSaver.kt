/*
 * Turns one form-builder value into database writes for an object's attribute. saveAttribute picks
 * a branch by the BuilderValue subtype. Most branches build an AttributeInfoEntity through
 * createAttribute with a fixed type code, then either fill the matching value field or clear it
 * via deletedAttributeOfType, and pass the result to ObjectDao.insertAttribute. Collection values
 * go to CollectionRepository one element at a time instead. File values are first turned into
 * media info by MediaInfoMaker. Subtypes with no branch, and file or calendar values of another
 * kind, cause no write at all.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.room.MediaInfoMaker
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.relations.ObjectWithAttributeInfo
import com.torvinix.data.storage.database.relations.createAttribute
import com.torvinix.data.storage.database.repository.synchronization.CollectionRepository
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.domain.entity.common.OptionalFile

import javax.inject.Inject

import org.joda.time.DateTime

class BuilderAttributeSaver @Inject constructor(
    private val mediaInfoMaker: MediaInfoMaker,
    private val objectDao: ObjectDao,
    private val collectionRepository: CollectionRepository,
) {
    // Attribute of the given type with its value cleared
    private fun deletedAttributeOfType(
        newObject: ObjectWithAttributeInfo,
        attributeId: String,
        type: Int,
    ): AttributeInfoEntity {
        // Each caller passes the same type code it uses for a filled value, so an empty value is
        // still written as an attribute of its own type rather than skipped.
        return newObject.createAttribute(attributeId, type).apply { setValue(null) }
    }

    fun saveAttribute(newObject: ObjectWithAttributeInfo, attributeId: String, builderValue: BuilderValue) {
        when (builderValue) {
            is BuilderValue.NumberValue -> {
                // isEmpty decides between a cleared attribute and one carrying the value, and both
                // paths end in the same insert below; the string, text and reference branches
                // follow this pattern too.
                val numberAttribute = if (builderValue.isEmpty) {
                    deletedAttributeOfType(newObject, attributeId, 1)
                } else {
                    newObject.createAttribute(attributeId, 1).apply {
                        valueNumber = builderValue.value
                    }
                }
                objectDao.insertAttribute(numberAttribute)
            }
            is BuilderValue.StringValue -> {
                val stringAttribute = if (builderValue.isEmpty) {
                    deletedAttributeOfType(newObject, attributeId, 2)
                } else {
                    newObject.createAttribute(attributeId, 2).apply {
                        valueString = builderValue.value
                    }
                }
                objectDao.insertAttribute(stringAttribute)
            }
            is BuilderValue.TextValue -> {
                val stringAttribute = if (builderValue.isEmpty) {
                    deletedAttributeOfType(newObject, attributeId, 6)
                } else {
                    newObject.createAttribute(attributeId, 6).apply {
                        valueText = builderValue.value
                    }
                }
                objectDao.insertAttribute(stringAttribute)
            }
            is BuilderValue.FileValue -> {
                // Only a newly picked file is saved, and any other OptionalFile leaves the
                // attribute unwritten. Inside this check the value is smart-cast, which is what
                // makes tempFile reachable below.
                if (builderValue.value is OptionalFile.NewFile) {
                    val fileAttribute = if (builderValue.isEmpty) {
                        deletedAttributeOfType(newObject, attributeId, 7)
                    } else {
                        newObject.createAttribute(attributeId, 7).apply {
                            // The attribute stores whatever MediaInfoMaker builds from the temp
                            // file's absolute path, not the file itself.
                            valueFile = mediaInfoMaker.makeMediaInfo(builderValue.value.tempFile.absolutePath)
                        }
                    }
                    objectDao.insertAttribute(fileAttribute)
                }

            }
            is BuilderValue.CollectionValue -> {
                // Each element becomes its own collection link from the new object under
                // attributeId, using the element's id. An empty list writes nothing, and isEmpty
                // is not consulted here.
                builderValue.value.forEach {
                    collectionRepository.insertToCollection(
                        newObject.objectEntity.id,
                        attributeId,
                        10, it.id
                    )
                }
            }
            is BuilderValue.DateTimeValue -> {
                // Writes only when the calendar holds a value, so for any other OptionalCalendar
                // no attribute is inserted. Inside apply the code reads builderValue again rather
                // than the receiver, which is why the cast below is needed.
                builderValue.value.takeIf { it is OptionalCalendar.CalendarWithValue }?.apply {
                    val dateTimeAttribute = if (builderValue.isEmpty) {
                        deletedAttributeOfType(newObject, attributeId, 5)
                    } else {
                        newObject.createAttribute(attributeId, 5).apply {
                            // Joda builds the DateTime from epoch milliseconds in the default time
                            // zone. Formatting keeps whole seconds and drops the milliseconds and
                            // any zone offset from the stored string.
                            valueDateTime = DateTime((builderValue.value as OptionalCalendar.CalendarWithValue).calendar.timeInMillis).toString("yyyy-MM-dd'T'HH:mm:ss")
                        }
                    }
                    objectDao.insertAttribute(dateTimeAttribute)
                }


            }
            is BuilderValue.TimeValue -> {
                // Same flow as the date-time branch, but the string goes into valueTime under a
                // different type; the full date-and-time pattern is used here as well.
                builderValue.value.takeIf { it is OptionalCalendar.CalendarWithValue }?.apply {
                    val dateTimeAttribute = if (builderValue.isEmpty) {
                        deletedAttributeOfType(newObject, attributeId, 4)
                    } else {
                        newObject.createAttribute(attributeId, 4).apply {
                            valueTime = DateTime((builderValue.value as OptionalCalendar.CalendarWithValue).calendar.timeInMillis).toString("yyyy-MM-dd'T'HH:mm:ss")
                        }
                    }
                    objectDao.insertAttribute(dateTimeAttribute)
                }
            }
            is BuilderValue.BuilderSpinnerObject -> {
                val refAttribute = if (builderValue.isEmpty) {
                    deletedAttributeOfType(newObject, attributeId, 8)
                } else {
                    newObject.createAttribute(attributeId, 8).apply {
                        // The reference is built from the spinner's uuid and name with an empty
                        // list as the third argument.
                        setValue(ModelRef(builderValue.uuid, builderValue.name, emptyList()))
                    }
                }
                objectDao.insertAttribute(refAttribute)
            }
            is BuilderValue.DateValue -> {
                // Same rule as the other calendar branches: no write unless a value is present.
                // valueDate receives the same seconds-precision date-time string.
                builderValue.value.takeIf { it is OptionalCalendar.CalendarWithValue }?.apply {
                    val dateTimeAttribute = if (builderValue.isEmpty) {
                        deletedAttributeOfType(newObject, attributeId, 3)
                    } else {
                        newObject.createAttribute(attributeId, 3).apply {
                            valueDate = DateTime((builderValue.value as OptionalCalendar.CalendarWithValue).calendar.timeInMillis).toString("yyyy-MM-dd'T'HH:mm:ss")
                        }
                    }
                    objectDao.insertAttribute(dateTimeAttribute)
                }
            }
            else -> {

            }
        }
    }
}
