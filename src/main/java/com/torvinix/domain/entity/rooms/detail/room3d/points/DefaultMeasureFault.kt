/*
 * Holds a fault as text, with an enabled flag, for one measure type; the text is parsed to a
 * number for equality and hashing.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points

data class DefaultMeasureFault(
    val fault: String = "",
    val isEnabled: Boolean = false,
    val measureType: MeasureType
){
    companion object{
        // Accepts both ',' and '.' as the decimal separator
        fun DefaultMeasureFault.toDouble() = this.fault.replace(',', '.').toDoubleOrNull()
    }

    // Faults are compared by their numeric value, not by their text
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DefaultMeasureFault

        // "1,5" and "1.5" both parse to 1.5 and match; two unparsable texts both give null and
        // also match.
        if (this.toDouble() != other.toDouble()) return false
        if (isEnabled != other.isEnabled) return false
        if (measureType != other.measureType) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the parsed value so it agrees with equals; a null value hashes to 0.
        var result = toDouble().hashCode()
        result = 31 * result + isEnabled.hashCode()
        result = 31 * result + measureType.hashCode()
        return result
    }
}
