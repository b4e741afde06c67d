/*
 * Formats measured values and their absolute and relative faults as decimal strings with a comma
 * separator, never in exponent notation. Every formatter ends in toFullStringWithCommas, which
 * goes from Double.toString to BigDecimal.toPlainString and then swaps dots for commas.
 * valueToFaultRank first renders the fault with absFaultToString. For a fractional fault it then
 * pads the value's fractional digits to the fault's width, without rounding or cutting them. Null
 * receivers return a caller-chosen text or "-" instead of throwing.
 */
package com.torvinix.domain.interactor.point

import java.math.BigDecimal
import kotlin.math.roundToInt

/**
 * Whole values print without a fractional part (2.0 gives "2"), except 1.0, which stays "1,0". A
 * fraction whose plain digits hold one 1 among zeros, a decimal power such as 0.01, is kept as is.
 * Other fractions go through checkExclusion. NaN makes roundToInt throw.
 */
fun Double?.absFaultToString(returnIfNull: String = ""): String =
    if (this == null) returnIfNull
    else when {
        this == 1.0 -> this.toFullStringWithCommas()
        this.roundToInt().toDouble() == this -> this.roundToInt().toString()
        this < 1.0 -> {
            //дробная степень десяти: 0,1; 0,01; 0,001 и т.д.
            if (this.toNonAcademicString().count { it == '1' } == 1 &&
                !this.toNonAcademicString().any { it in setOf('2', '3', '4', '5', '6', '7', '8', '9') }
            )
                this.toFullStringWithCommas()
            else this.checkExclusion()
        }
        this > 1.0 -> this.toFullStringWithCommas()
        else -> this.toFullStringWithCommas()
    }

/**
 * Drops one trailing zero. It appears when toPlainString keeps the scale of a mantissa like
 * 3.0E-5: "0,000030" becomes "0,00003".
 */
private fun Double.checkExclusion(): String {
    val returnValue = this.toFullStringWithCommas()
    return if (returnValue.last() == '0') returnValue.substringBeforeLast("0")
    else returnValue
}

fun Double?.valueToFaultRank(absFault: Double?): String =
    if (this == null) "-"
    else if (absFault == null)
        /**
         * With no fault, the value is formatted like a relative fault: integer text if whole,
         * otherwise with one trailing zero trimmed.
         */
        if (this.roundToInt().toDouble() == this) this.roundToInt().toString()
        else this.checkExclusion()
    else {
        val faultString = absFault.absFaultToString()
        when {
            // Values of 1E7 and above print without a point (1.0E7 gives "10000000"), so ",0" is
            // appended to keep one fractional digit.
            absFault == 1.0 -> {
                val value = this.toFullStringWithCommas()
                if (!value.contains(','))
                    "$value,0"
                else
                    value
            }
            // A whole fault such as 2.0 shows a whole value as an integer and any other value in
            // full.
            absFault.roundToInt().toDouble() == absFault -> {
                if (this.toInt().toDouble() == this) this.roundToInt().toString()
                else this.toFullStringWithCommas()
            }

            absFault < 1.0 -> {
                //дробная степень десяти: 0,1; 0,01; 0,001 и т.д.
                if (absFault.toNonAcademicString().count { it == '1' } == 1 &&
                    !absFault.toNonAcademicString().any { it in setOf('2', '3', '4', '5', '6', '7', '8', '9') }
                )
                    this.faultLessThanOne(faultString)
                else this.faultLessThanOne(faultString)
            }
            absFault == 0.0 -> {
                this.toFullStringWithCommas()
            }
            absFault > 1.0 -> {
                // A non-whole fault above 1, such as 2.5, gives "2,5", so the value is padded like
                // a fractional fault.
                if (faultString.contains(","))//значит дробное число
                    this.faultLessThanOne(faultString)
                else if (this.toInt().toDouble() == this)
                    this.roundToInt().toString()
                else
                    this.toFullStringWithCommas()
            }
            else -> {
                this.toFullStringWithCommas()
            }
        }
    }

/**
 * Pads the value's digits after the comma with zeros up to the count after the fault's comma, and
 * returns longer values unchanged. With fault "0,01", value 3.5 gives "3,50", while 3.14159 stays
 * "3,14159". A value with no comma gets "," plus that many zeros.
 */
private fun Double.faultLessThanOne(faultString: String): String {
    val faultRightSide = faultString.substringAfter(",")
    val valueRightSide = this.toFullStringWithCommas().substringAfter(",")
    return if (valueRightSide.length >= faultRightSide.length && this.toFullStringWithCommas().contains(',')) {
        this.toFullStringWithCommas()
    } else if (this.toFullStringWithCommas().contains(',')) {
        "0".repeat(faultRightSide.length - valueRightSide.length)
        this.toFullStringWithCommas() + "0".repeat(faultRightSide.length - valueRightSide.length)
    } else
        this.toFullStringWithCommas() + "," + "0".repeat(faultRightSide.length)
}

/**
 * Whole values print as integers (5.0 gives "5"); others lose one trailing zero in checkExclusion.
 */
fun Double?.relativeFaultToString(returnIfNull: String = ""): String =
    if (this == null) returnIfNull
    else when {
        (this.roundToInt()).toDouble() == this -> this.roundToInt().toString()
        else -> this.checkExclusion()
    }

fun String.replaceDotsToCommas() = this.replace('.', ',')

//преобразовать к числу без экспоненциальной записи и с разделителем целых и дробей в виде запятой
fun Double?.toFullStringWithCommas() = this?.toNonAcademicString()?.replaceDotsToCommas() ?: "-"

//преобразовать к числу без экспоненциальной записи
fun Double.toNonAcademicString() = BigDecimal(this.toString()).toPlainString()

/**
 * Plain-argument forms of the formatters above, as the measure classes call them.
 */
@JvmName("absFaultToStringOf")
fun absFaultToString(fault: Double?, returnIfNull: String = ""): String = fault.absFaultToString(returnIfNull)

/**
 * A distinct JVM name is needed because the extension with the same receiver and parameters
 * compiles to the same static signature.
 */
@JvmName("relativeFaultToStringOf")
fun relativeFaultToString(fault: Double?, returnIfNull: String = ""): String = fault.relativeFaultToString(returnIfNull)

/**
 * The value comes first and the fault second, matching the extension's receiver and argument.
 */
@JvmName("valueToFaultRankOf")
fun valueToFaultRank(value: Double?, fault: Double?): String = value.valueToFaultRank(fault)
