/*
 * Translates attribute values between stored strings and typed values, chosen by an integer type
 * code.
 */
package com.torvinix.data.service.synchronization.mappers

import com.torvinix.data.models.MediaInfo
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.storage.database.Converters
import javax.inject.Inject

class ValueToRecordValueConverter @Inject constructor() {

    private val converters = Converters()

    /**
     * Type 1 becomes a Double, and unparsable text gives null. Types 2 to 6 stay strings. Types 7
     * and 8 are parsed from JSON, and an empty or null type-8 string gives null.
     */
    fun parse(type: Int, stringValue: String?): Any? {
        return when (type) {
            1 -> stringValue?.toDoubleOrNull()
            2, 3, 4, 5, 6 -> stringValue
            7 -> stringValue?.let { converters.mediaInfoFromString(it) }
            8 -> if (stringValue.isNullOrEmpty()) {
                null
            } else {
                converters.modelRefFromString(stringValue)
            }
            else -> throw IllegalArgumentException(" Illegal type")
        }
    }

    /**
     * For types 1 to 6 a null value becomes the text null. Any code outside 1 to 8 throws
     * IllegalArgumentException, both here and in parse.
     */
    fun format(type: Int, value: Any?): String {
        return when (type) {
            1, 2, 3, 4, 5, 6 -> value.toString()
            7 -> converters.convertToJson(value as? MediaInfo)
            8 -> converters.convertToJson(value as? ModelRef)
            else -> throw IllegalArgumentException(" Illegal type")
        }
    }
}
