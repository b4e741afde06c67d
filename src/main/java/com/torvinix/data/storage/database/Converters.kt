/*
 * Converts model objects to and from JSON text columns with one lazily built Gson, and converts
 * Date to and from epoch milliseconds, for Room to apply when reading and writing entities. Each
 * type has a ToString/FromString pair that Room picks by parameter and return type. A null object
 * written through Gson becomes the text "null", which Gson reads back as null. Dates do not keep
 * null: it becomes 0.
 */
package com.torvinix.data.storage.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvinix.data.models.Constraint
import com.torvinix.data.models.MediaInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import java.util.Date

class Converters {
    /**
     * Created on first use and then reused by every converter in this instance.
     */
    private val gson: Gson by lazy { Gson() }

    private inline fun <reified T> getAs(json: String): T {
        return gson.fromJson(json, T::class.java)
    }

    /**
     * Gson serializes a null argument as the JSON literal "null", so a null field is stored as
     * that text rather than as SQL NULL.
     */
    fun <T> convertToJson(obj: T): String = gson.toJson(obj)

    @TypeConverter
    fun mediaInfoFromString(jsonString: String?): MediaInfo? {
        return gson.fromJson(jsonString, MediaInfo::class.java)
    }

    @TypeConverter
    fun mediaInfoToString(mediaInfo: MediaInfo?): String? {
        return convertToJson(mediaInfo)
    }

    @TypeConverter
    fun modelRefFromString(jsonString: String?): ModelRef? {
        return gson.fromJson(jsonString, ModelRef::class.java)
    }

    @TypeConverter
    fun modelRefToString(modelRef: ModelRef?): String? {
        return convertToJson(modelRef)
    }

    /**
     * TypeToken keeps the generic element type, so each element comes back as a ModelRef.
     */
    @TypeConverter
    fun modelRefListFromString(jsonString: String?): List<ModelRef>? {
        val type = object : TypeToken<List<ModelRef>>() {}.type
        return gson.fromJson(jsonString, type)
    }

    @TypeConverter
    fun modelRefListToString(modelRefs: List<ModelRef>?): String? {
        return convertToJson(modelRefs)
    }

    @TypeConverter
    fun constraintToString(constraint: Constraint?): String? {
        return convertToJson(constraint)
    }

    @TypeConverter
    fun constraintFromString(jsonString: String?): Constraint? {
        return gson.fromJson(jsonString, Constraint::class.java)
    }

    @TypeConverter
    fun constraintsToString(constraints: List<Constraint>?): String? {
        return convertToJson(constraints)
    }

    @TypeConverter
    fun constraintsFromString(jsonString: String?): List<Constraint>? {
        val type = object : TypeToken<List<Constraint>>() {}.type
        return gson.fromJson(jsonString, type)
    }

    @TypeConverter
    fun taskTypeToString(globalFilterType: GlobalFilterType?): String? {
        return convertToJson(globalFilterType)
    }

    /**
     * The TypeToken resolves to the plain GlobalFilterType class, so this reads the same as
     * passing the class directly.
     */
    @TypeConverter
    fun taskTypeFromString(jsonString: String?): GlobalFilterType? {
        val type = object : TypeToken<GlobalFilterType>() {}.type
        return gson.fromJson(jsonString, type)
    }

    /**
     * A null Date is stored as 0L, so after a round trip it cannot be told apart from a real
     * epoch-zero date.
     */
    @TypeConverter
    fun dateToLong(date: Date?): Long {
        return date?.time ?: 0L
    }

    /**
     * Never returns null. A null or 0 column gives Date(0), the epoch instant, so callers cannot
     * detect a missing date by checking for null.
     */
    @TypeConverter
    fun longToDate(time: Long?): Date {
        return Date(time ?: 0L)
    }

}
