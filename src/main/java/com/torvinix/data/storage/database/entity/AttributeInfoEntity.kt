/*
 * A Room row holding one attribute value of one object, keyed by objectId plus attributeId, so
 * each object has at most one row per attribute, and the row is updated or deleted along with its
 * parent object. The integer type chooses which single value column is live. getValue reads the
 * column for that type, and setValue writes it. Room does not fill collection, so it must be set
 * by hand before getValue returns it for types 9 and 10.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.torvinix.data.models.MediaInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.storage.database.Converters
import com.torvinix.data.storage.database.exception.AttributeTypeCastException

@Entity(
    tableName = "attribute_info",
    primaryKeys = ["objectId", "attributeId"],
    foreignKeys = [ForeignKey(entity = ObjectEntity::class, parentColumns = ["id"], childColumns = ["objectId"],
        onUpdate = ForeignKey.CASCADE, onDelete = ForeignKey.CASCADE)],
    indices = [Index("objectId")]
)
data class AttributeInfoEntity(
    val attributeId: String,
    val objectId: String,
    val name: String?,
    val type: Int,
    var valueNumber: Double? = null,
    var valueString: String? = null,
    var valueDate: String? = null,
    var valueTime: String? = null,
    var valueDateTime: String? = null,
    var valueText: String? = null,
    var valueFile: MediaInfo? = null,
    var valueModelRef: ModelRef? = null,
    var valueListModelRef: List<ModelRef>? = null,
    var referencedObjectId: String? = null,
    @ColumnInfo(defaultValue = "0")
    var localDataContent: String = "0",

    @ColumnInfo(name = "updated", defaultValue = "0")
    var updated: Boolean= false,
) {


    // Using Ignore which marks the field to be automatically ignored during object relational mapping
    @Ignore
    var collection: List<CollectionItemEntity>? = null

    /**
     * Picks the column by type and casts it to T, with a runtime check because T is reified. A
     * null column returns null for any T, but type 1 read as getValue<String>() throws, and that
     * exception is wrapped as AttributeTypeCastException.
     */
    inline fun <reified T> getValue() : T? {
        try {
            // Types 9 and 10 both read collection. Any other type gives an empty string, which
            // passes the cast only when T accepts a String.
            return when (type) {
                1 -> valueNumber
                2 -> valueString
                3 -> valueDate
                4 -> valueTime
                5 -> valueDateTime
                6 -> valueText
                7 -> valueFile
                8 -> valueModelRef
                9 -> collection
                10 -> collection
                else -> ""
            } as T?
        } catch (e: ClassCastException) {
            throw AttributeTypeCastException()
        }
    }

    /**
     * Uses safe casts, so a value of the wrong kind stores null instead of throwing. Types 9, 10
     * and any others leave the row unchanged. It returns this so calls can be chained.
     */
    fun setValue(value: Any?): AttributeInfoEntity {
        return apply {
            when (type) {
                // An Int such as 5 is not a Double, so it stores null here.
                1 -> valueNumber = value as? Double
                2 -> valueString = value as? String
                3 -> valueDate = value as? String
                4 -> valueTime = value as? String
                5 -> valueDateTime = value as? String
                6 -> valueText = value as? String
                // Going through JSON lets any value that serializes to the MediaInfo shape be
                // stored, such as a map.
                7 -> valueFile = Converters().mediaInfoFromString(Converters().convertToJson(value))
                8 -> {
                    val res = Converters().modelRefFromString(Converters().convertToJson(value))
                    valueModelRef = res
                    // Keeps referencedObjectId in step with valueModelRef. It becomes null when
                    // the conversion gives null.
                    referencedObjectId = res?.id
                }
            }
        }

    }
}
