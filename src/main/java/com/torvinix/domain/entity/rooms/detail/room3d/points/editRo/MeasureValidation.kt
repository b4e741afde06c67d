/*
 * Checks a value and its fault, and proposes rounded forms of both. validateFields rejects missing
 * or zero inputs. validateFault rounds the fault, mostly to one or two significant digits.
 * validateValue rounds the value to the decimal place of the fault's last kept digit. Each step
 * reads digits from the number's Locale.US text. Fractions are rounded through DecimalFormat with
 * HALF_UP, and whole places through powers of ten. The class holds no state, so its methods can be
 * called in any order.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editRo

import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import java.lang.Math.rint
import kotlin.math.roundToLong

class MeasureValidation {

    /**
     * The null checks come before the zero check. So a zero fault is reported only when a value
     * and at least one fault are present. A value with both faults null gives EmptyFault.
     */
    fun validateFields(
        value: Double?,
        fault: Double?,
        absFault: Double?
    ): ValidationResult = when {
        value == null && fault == null && absFault == null -> ValidationResult.Error.EmptyAll
        value != null && (fault == null && absFault == null) -> ValidationResult.Error.EmptyFault
        value == null && (fault != null || absFault != null) -> ValidationResult.Error.EmptyValue
        fault == 0.0 || absFault == 0.0 -> ValidationResult.Error.FaultCantBeZero
        else -> ValidationResult.Valid
    }

    /**
     * The fault counts as already rounded only if it is exactly equal to its rounded form.
     * RELATIVE results carry CanRound's default count.
     */
    fun validateFault(fault: Double, type: FaultType): ValidationResult {
        val rounded = when (type) {
            FaultType.RELATIVE -> relativeFaultRounding(fault)
            FaultType.ABSOLUTE -> absFaultRounding(fault)
        }

        if (rounded == fault) return ValidationResult.Valid

        return if (type == FaultType.ABSOLUTE) {
            // Counts the characters other than '0' and '.' in the plain decimal text. For example,
            // 0.25 gives "25", which is a count of 2.
            val fractionNumbers = BigDecimal(fault.toString()).toPlainString()
                .filter { it !in listOf('0', '.') }

            ValidationResult.CanRound(rounded, fractionNumbers.count())
        } else {
            ValidationResult.CanRound(rounded)
        }
    }

    /**
     * Relative rule: below 1, mostly keep two significant digits, and from 10 upward keep two
     * leading digits. A single-digit whole number stays as it is, and other values from 1 to 10
     * get one decimal, so 2.37 becomes 2.4.
     */
    private fun relativeFaultRounding(fault: Double): Double {
        // intPart is the text before the dot, so its length is the number of integer digits
        // (1234.5 gives "1234"). fractionPart always has nine digits.
        val intPart = String.format(Locale.US, "%f", fault).substringBefore(".")
        val fractionPart = String.format(Locale.US, "%.9f", fault).substringAfter(".")
        return when {
            intPart.hasOnlyZeroDigits() -> {
                if (fractionPart.hasTwoDigitsAfterDot()) {
                    roundByTwoDigitsAfterDot(fault, isAbsFault = false)

                } else {
                    fault
                }
            }

            intPart.hasTwoDigitsBeforeDot() -> roundByTwoDigitsBeforeDot(fault, isAbsFault = false)
            // Zero integer parts were already handled above, so this branch only catches a
            // single-digit whole number, which is returned as is.
            intPart.hasOnlyZeroDigits() || fractionPart.hasOnlyZeroDigits() -> {
                fault
            }

            else -> roundByPartDigits(fault, isAbsFault = false)
        }
    }

    /**
     * Absolute rule: keep one significant digit, or two when the leading pair is 10 to 15. So
     * 0.034 becomes 0.03, 0.0123 becomes 0.012, 143 becomes 140 and 250 becomes 300. A
     * single-digit value with a fraction becomes whole from 1.6 upward and keeps one decimal below
     * that.
     */
    fun absFaultRounding(fault: Double): Double {
        val intPart = String.format(Locale.US, "%f", fault).substringBefore(".")
        val fractionPart = String.format(Locale.US, "%.9f", fault).substringAfter(".")
        return when {
            intPart.hasOnlyZeroDigits() -> {
                if (fractionPart.hasTwoDigitsAfterDot()) {
                    roundByTwoDigitsAfterDot(fault)
                } else roundByOneDigitAfterDot(fault)
            }

            intPart.hasTwoDigitsBeforeDot() -> roundByTwoDigitsBeforeDot(fault)
            intPart.hasOneDigit() && fractionPart.hasOnlyZeroDigits() -> roundByOneDigitBeforeDot(fault)

            else -> roundByPartDigits(fault)
        }
    }

    private fun String.hasOnlyZeroDigits() = all { it == '0' }

    /**
     * True when the first non-zero digit of the nine-digit fraction is followed by another
     * character, meaning it is not in the ninth place. False when the fraction is all zeros.
     */
    private fun String.hasTwoDigitsAfterDot(): Boolean {
        val firstNotZeroDigit = firstOrNull { it != '0' }
        val secondNotZeroDigit = firstNotZeroDigit?.let { substringAfter(it).firstOrNull() }
        return firstNotZeroDigit != null && secondNotZeroDigit != null
    }

    /**
     * For a non-negative value, two or more integer characters mean the value is at least 10.
     */
    private fun String.hasTwoDigitsBeforeDot(): Boolean {
        return count() >= 2
    }

    private fun String.hasOneDigit(): Boolean {
        return count() == 1
    }

    /**
     * Rounds a value below 1 with a DecimalFormat pattern. zeroCount leading zeros plus one '#'
     * keep one significant digit, and one more '#' keeps two. For example, 0.0123 has one zero, so
     * the pattern is #.### and the result is 0.012.
     */
    private fun roundByTwoDigitsAfterDot(fault: Double, isAbsFault: Boolean = true): Double {
        val afterDot = String.format(Locale.US, "%.9f", fault).substringAfter(".")
        val zeroCount = Regex("^(0*)").find(afterDot)?.value?.length

        val pattern = StringBuilder().apply {
            append("#.#")
            repeat(zeroCount ?: 0) {
                append("#")
            }
        }

        // Reading the digit after the first occurrence of this digit works because every character
        // before it is '0'.
        val firstNotZeroDigit = afterDot.first { it != '0' }.toString().toInt()
        val secondNotZeroDigit =
            afterDot.substringAfter(firstNotZeroDigit.toString())[0].toString().toInt()

        val result =  when {
            isAbsFault -> {
                // Absolute faults keep one digit when it is 2 or more, or when a 1 is followed by
                // 6 or more. Otherwise, and always for relative faults, they keep two.
                if (firstNotZeroDigit >= 2 || (firstNotZeroDigit == 1 && secondNotZeroDigit >= 6)) {
                    pattern
                } else {
                    pattern.append("#")
                }
            }
            else -> pattern.append("#")
        }
        return roundBy(result.toString(), fault)
    }

    /**
     * Keeps one significant digit. This is reached for values below 1 whose first non-zero digit
     * is in the ninth place, or which print as nine zeros.
     */
    private fun roundByOneDigitAfterDot(fault: Double): Double {
        val afterDot = String.format(Locale.US, "%.9f", fault).substringAfter(".")
        val zeroCount = Regex("^(0*)").find(afterDot)!!.value.length

        val pattern = StringBuilder().apply {
            append("#.#")
            repeat(zeroCount) {
                append("#")
            }
        }
        return roundBy(pattern.toString(), fault)
    }

    /**
     * Rounds a value of 10 or more at a power of ten set by its integer-digit count. For example,
     * 1234 has four digits, so keeping two digits means a power of 100, giving 1200.
     */
    private fun roundByTwoDigitsBeforeDot(fault: Double, isAbsFault: Boolean = true): Double {
        val beforeDot = String.format(Locale.US, "%f", fault)
        val firstNotZeroDigit = beforeDot[0].toString().toInt()
        val secondNotZeroDigit = beforeDot[1].toString().toInt()
        val roundDigitIndex = when {
            isAbsFault -> {
                // This is the same one-or-two-digit rule as in roundByTwoDigitsAfterDot, applied
                // to the first two integer characters.
                if (firstNotZeroDigit >= 2 || (firstNotZeroDigit == 1 && secondNotZeroDigit >= 6)) {
                    beforeDot.substringBefore(".").length - 1
                } else {
                    beforeDot.substringBefore(".").length - 2
                }
            }
            else -> beforeDot.substringBefore(".").length - 2
        }
        val power = 10.0.pow(roundDigitIndex.toDouble())

        // roundToLong rounds ties toward positive infinity, so 250 / 100 = 2.5 gives 3 and then
        // 300.
        return ((fault / power).roundToLong() * power).toLong().toDouble()
    }

    /**
     * With one integer digit the exponent is -1. So 7.0 becomes rint(70) × 0.1, which is truncated
     * back to 7.
     */
    private fun roundByOneDigitBeforeDot(fault: Double): Double {
        val beforeDot = String.format(Locale.US, "%f", fault)
        val roundDigitIndex = beforeDot.substringBefore(".").length - 2
        val power = 10.0.pow(roundDigitIndex.toDouble())

        return (rint(fault / power) * power).toLong().toDouble()
    }

    /**
     * Handles a single integer digit with a fraction. The leading integer digit and the first
     * decimal choose between a whole number (pattern #) and one decimal (pattern #.#). For
     * example, 2.3 becomes 2 and 1.4 stays 1.4.
     */
    private fun roundByPartDigits(fault: Double, isAbsFault: Boolean = true): Double {
        val beforeDot = String.format(Locale.US, "%f", fault)
        val firstNotZeroDigit = beforeDot.substringBefore(".")[0].toString().toInt()
        val secondNotZeroDigit = beforeDot.substringAfter(".")[0].toString().toInt()

        return if (isAbsFault && (firstNotZeroDigit >= 2 || (firstNotZeroDigit == 1 &&
                    secondNotZeroDigit >= 6))
        ) {
            roundBy("#", fault)
        } else {
            roundBy("#.#", fault)
        }
    }

    private fun roundBy(pattern: String, value: Double) =
        (NumberFormat.getNumberInstance(Locale.US) as DecimalFormat).apply {
            applyPattern(pattern)
            roundingMode = RoundingMode.HALF_UP
        }.format(value).toDouble()

    private fun String.firstNotZeroDigit(): Char = first { it != '0' }

    private fun String.secondDigit(firstDigit: Char): Char = substringAfter(firstDigit).first()

    /**
     * @param value значение
     * @param roundedFault округлённая погрешность
     * @return значение, округлённое с точностью, заданной погрешностью
     */
    private fun universalValueRounding(value: Double, roundedFault: Double): Double {
        val intPart = String.format(Locale.US, "%f", roundedFault).substringBefore(".")
        val fractionPart = String.format(Locale.US, "%.9f", roundedFault).substringAfter(".")

        // True unless the fault's leading significant pair is a digit followed by 0, with 10 as
        // the exception. So 140, 0.012, 100 and 0.010 count as two digits, while 300 and 0.03
        // count as one.
        val roundByTwoDigits = when {
            intPart.hasTwoDigitsBeforeDot() -> {
                val firstNotZeroDigit = intPart.first()
                val secondNotZeroDigit = intPart.secondDigit(firstNotZeroDigit)
                (firstNotZeroDigit == '1' && secondNotZeroDigit == '0') ||
                        secondNotZeroDigit != '0'
            }

            intPart.hasOneDigit() && intPart.first() == '0' && fractionPart.hasTwoDigitsAfterDot() -> {
                val firstNotZeroDigit = fractionPart.firstNotZeroDigit()
                val secondNotZeroDigit = fractionPart.secondDigit(firstNotZeroDigit)
                (firstNotZeroDigit == '1' && secondNotZeroDigit == '0') ||
                        secondNotZeroDigit != '0'
            }

            else -> {
                // With one integer digit, this compares it with the first decimal. So 1.0 and 1.4
                // count as two digits, 2.0 as one, and a fault printing as 0.000000000 as one.
                val firstDigit = intPart.first()
                val secondDigit = fractionPart.first()

                (firstDigit == '1' && secondDigit == '0') ||
                        (secondDigit != '0' && firstDigit != '0')
            }
        }

        // Example: a fault of 0.012 gives power -3, so 5.4321 becomes rint(5432.1) / 1000 = 5.432.
        // A fault of 300 gives power 2, so 1234.5 becomes rint(12.345) × 100 = 1200.
        val power = getPower(roundedFault, roundByTwoDigits)
        val pow = 10.0.pow(abs(power))

        // rint rounds exact halves to the even neighbour, unlike the HALF_UP used for faults.
        return when {
            power > 0 -> {
                (rint(value / pow) * pow).toLong().toDouble()
            }
            power == 0 -> rint(value)
            else -> {
                val updatedValue = (rint(value * pow).toLong().toDouble()) / pow
                updatedValue
            }
        }
    }

    /**
     * Returns the decimal exponent of the value's leading digit, or one lower when two digits are
     * kept. For example, 3.5 gives 0, or -1 with two digits. The bands are tested upward from the
     * smallest, and 1e9 or more gives 1 either way.
     */
    private fun getPower(value: Double, roundByTwoDigits: Boolean): Int {
        return when {
            value < 0.000000001 -> {
                if (roundByTwoDigits) -11 else -10
            }

            value < 0.00000001 -> {
                if (roundByTwoDigits) -10 else -9
            }

            value < 0.0000001 -> {
                if (roundByTwoDigits) -9 else -8
            }

            value < 0.000001 -> {
                if (roundByTwoDigits) -8 else -7
            }

            value < 0.00001 -> {
                if (roundByTwoDigits) -7 else -6
            }

            value < 0.0001 -> {
                if (roundByTwoDigits) -6 else -5
            }

            value < 0.001 -> {
                if (roundByTwoDigits) -5 else -4
            }

            value < 0.01 -> {
                if (roundByTwoDigits) -4 else -3
            }

            value < 0.1 -> {
                if (roundByTwoDigits) -3 else -2
            }

            value < 1 -> {
                if (roundByTwoDigits) -2 else -1
            }

            value < 10 -> {
                if (roundByTwoDigits) -1 else 0
            }

            value < 100 -> {
                if (roundByTwoDigits) 0 else 1
            }

            value < 1000 -> {
                if (roundByTwoDigits) 1 else 2
            }

            value < 10000 -> {
                if (roundByTwoDigits) 2 else 3
            }

            value < 100000 -> {
                if (roundByTwoDigits) 3 else 4
            }

            value < 1000000 -> {
                if (roundByTwoDigits) 4 else 5
            }

            value < 10000000 -> {
                if (roundByTwoDigits) 5 else 6
            }

            value < 100000000 -> {
                if (roundByTwoDigits) 6 else 7
            }

            value < 1000000000 -> {
                if (roundByTwoDigits) 7 else 8
            }

            else -> 1
        }
    }

    /**
     * Валидация значения по погрешности
     *
     * @param value - значение
     * @param absFault - абсолютная погрешность
     * @param faultType - тип погрешности (относительная/абсолютная)
     */
    fun validateValue(value: Double, absFault: Double, faultType: FaultType): ValidationResult {
        // A RELATIVE fault first goes through the absolute rounding rule, while an ABSOLUTE fault
        // is used unrounded.
        val rawRelativeFault = if (faultType == FaultType.RELATIVE) {
            absFaultRounding(absFault)
        } else {
            absFault
        }

        val rounded = universalValueRounding(value, rawRelativeFault)

        // Uses exact Double equality. Any change made by rounding yields CanRound with the default
        // count of 2.
        return if (rounded == value) ValidationResult.Valid else ValidationResult.CanRound(rounded)
    }
}
