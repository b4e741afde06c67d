/*
 * Builds an editable card for one stored object: it loads the object with its attribute rows, then
 * the object's pattern with the constraint objects of each pattern attribute, and converts each
 * attribute row into a typed BuilderValue. getBuilderObject drives the chain; getPatternWithId and
 * getConstraintsForAttributes assemble the pattern; mapToCardWithDate, convertValueToBuilderValue
 * and getCalendarFromString do the conversion. The caller's date string is never parsed and only
 * travels with the result.
 */
package com.torvinix.data.service.room.cards

import com.torvinix.data.service.ConstraintRepository
import com.torvinix.data.storage.database.PatternEntityMapper
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.dao.PatternDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.database.entity.PatternAttributeDatabase
import com.torvinix.data.storage.database.repository.synchronization.FileProvider
import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.domain.entity.BuilderObjectEntity
import com.torvinix.domain.entity.PatternEntity
import com.torvinix.domain.entity.ShortObjectEntity
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.domain.entity.common.OptionalCalendar
import com.torvinix.domain.entity.common.OptionalFile
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Calendar
import java.util.TimeZone
import javax.inject.Inject
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

class CardWithDateDataSource @Inject constructor(
    private val objectDao: ObjectDao,
    private val patternDao: PatternDao,
    private val patternMapper: PatternEntityMapper,
    private val constraintRepository: ConstraintRepository,
    private val fileProvider: FileProvider

) {

    /**
     * The pattern is looked up by the object's entityId, not by objectId; an error from either
     * lookup ends the stream with that error.
     */
    fun getBuilderObject(objectId: String, date: String): Observable<Pair<String, BuilderObjectEntity>> =
        objectDao.getObjectWithAttributesWithCollectionsById(objectId)
            .flatMapObservable { (objectEntity, attributes) ->
                getPatternWithId(objectEntity.entityId).map { model ->
                    mapToCardWithDate(
                        objectEntity = objectEntity,
                        date = date,
                        pattern = model,
                        attributes = attributes
                    )
                }
            }

    private fun mapToCardWithDate(
        objectEntity: ObjectEntity,
        date: String,
        pattern: PatternEntity,
        attributes: List<AttributeInfoEntity>
    ): Pair<String, BuilderObjectEntity> {
        // Keyed by attributeId, and toMap keeps the later row when two share an id. A row missing
        // from the pattern's attributeMap gets a null pattern, which matters only for collection
        // values.
        val attributesMap = attributes
            .map {
                it.attributeId to convertValueToBuilderValue(
                    attribute = it,
                    pattern = pattern.attributeMap[it.attributeId]
                )
            }.toMap()

        // An object still flagged as created is reported as not synchronized.
        return date to BuilderObjectEntity(
            id = objectEntity.id,
            patternEntity = pattern,
            attributes = attributesMap,
            synchronized = !objectEntity.created
        )
    }

    // Attribute type codes as stored in the database
    private fun convertValueToBuilderValue(
        attribute: AttributeInfoEntity,
        pattern: AttributeEntityPattern?
    ): BuilderValue {
        return when (attribute.type) {
            1 -> {
                BuilderValue.NumberValue(attribute.valueNumber)
            }
            2 -> {
                // Null strings and texts become empty strings, so these types never carry null.
                BuilderValue.StringValue(attribute.valueString ?: "")
            }
            // Date, time and date-time values share one parser, and a null column yields
            // NotPresent instead of a default date.
            3 -> {
                BuilderValue.DateValue(getCalendarFromString(attribute.valueDate))
            }
            4 -> {
                BuilderValue.TimeValue(getCalendarFromString(attribute.valueTime))
            }
            5 -> {
                BuilderValue.DateTimeValue(getCalendarFromString(attribute.valueDateTime))
            }
            6 -> {
                BuilderValue.TextValue(attribute.valueText ?: "")
            }
            10 -> {
                // Keeps only the pattern constraints whose id is among the attribute's collection
                // refIds; for example, constraints a, b and c with refIds b and x give {b}. A
                // missing pattern or collection gives an empty set.
                val value: Set<ItemRef> = pattern?.constraints
                    ?.filter { constraint -> attribute.collection?.map { it.refId }?.contains(constraint.id) ?: false }
                    ?.map { ItemRef(id = it.id, name = it.name) }
                    ?.toSet() ?: emptySet()
                BuilderValue.CollectionValue(value = value)
            }
            8 -> {
                // A missing model reference yields the empty spinner value instead of null.
                attribute.valueModelRef?.let {
                    BuilderValue.BuilderSpinnerObject(
                        uuid = it.id,
                        name = it.name
                    )
                } ?: BuilderValue.BuilderSpinnerObject.empty()
            }
            7 -> {
                // The file reference is resolved to a local file by id and extension; without one
                // the value is NotExistedFile.
                attribute.valueFile?.let {
                    BuilderValue.FileValue(
                        OptionalFile.ExistedFile(
                            name = it.name,
                            file = fileProvider.getFileWithIdAndExtension(it.id, it.extension)
                        )
                    )
                } ?: BuilderValue.FileValue(OptionalFile.NotExistedFile)
            }
            else -> {
                // Any other type code, 9 included, maps to NotBuilderValue instead of failing.
                BuilderValue.NotBuilderValue
            }
        }
    }

    private fun getCalendarFromString(dateString: String?): OptionalCalendar {
        return if (dateString == null) {
            OptionalCalendar.NotPresent
        } else {
            // DateTime.parse throws on a string it rejects, and inside getBuilderObject's map that
            // ends the stream with an error.
            val jodaDate = DateTime.parse(dateString)
            // The date 0001-01-01 marks a time-only value: its hour, minute and second are placed
            // on today's date in the default zone, converted to UTC, and written into a UTC
            // calendar. For example, 14:30:00 with a UTC+2 default zone becomes today at 12:30:00
            // UTC.
            val date = if (jodaDate.year == 1 && jodaDate.monthOfYear == 1 && jodaDate.dayOfMonth == 1) {
                Calendar.getInstance(TimeZone.getTimeZone("UTC")).also {
                    val now = DateTime.now()
                    val fixed = DateTime(
                        now.year,
                        now.monthOfYear,
                        now.dayOfMonth,
                        jodaDate.hourOfDay,
                        jodaDate.minuteOfHour,
                        jodaDate.secondOfMinute
                    ).toDateTime(DateTimeZone.UTC)
                    // Joda months run 1 to 12 and Calendar months start at 0, hence the minus one.
                    it.set(
                        fixed.year,
                        fixed.monthOfYear - 1,
                        fixed.dayOfMonth,
                        fixed.hourOfDay,
                        fixed.minuteOfHour,
                        fixed.secondOfMinute
                    )
                }
            } else {
                // Any other date keeps its parsed instant and zone.
                jodaDate.toGregorianCalendar()
            }
            OptionalCalendar.CalendarWithValue(date)
        }
    }

    /**
     * Fetches the constraint objects of every attribute, trims them to id and name, and keys them
     * by the attribute's entityId. flatMapSingle may finish lookups in any order, and the map does
     * not depend on that order. An empty list gives an empty map, and one failing lookup fails the
     * whole Single.
     */
    private fun getConstraintsForAttributes(
        attributes: List<PatternAttributeDatabase>
    ): Single<Map<String, List<ShortObjectEntity>>> {
        return Flowable.fromIterable(attributes)
            .flatMapSingle { attributePattern ->
                constraintRepository.getConstraintObjectsForAttribute(
                    attributeId = attributePattern.entityId,
                    entityId = attributePattern.modelId
                ).map {
                    it.map { objectEntity ->
                        ShortObjectEntity(
                            id = objectEntity.id,
                            name = objectEntity.name
                        )
                    }
                }.map { it ->
                    attributePattern.entityId to it
                }
            }.toMap(
                {
                    it.first
                },
                {
                    it.second
                }
            )
    }

    /**
     * Attaches the constraint map to the stored pattern and lets the mapper build the domain
     * PatternEntity, exposed as an Observable for getBuilderObject's flatMap.
     */
    private fun getPatternWithId(id: String): Observable<PatternEntity> =
        patternDao.findModelWithAttributeById(id)
            .flatMap { modelDatabase ->
                getConstraintsForAttributes(modelDatabase.attributes)
                    .map { attributeConstraintsMap ->
                        patternMapper.toDomainEntity(
                            pattern = modelDatabase,
                            constraints = attributeConstraintsMap
                        )
                    }
            }.toObservable()
}
