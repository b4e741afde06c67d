/*
 * Small helpers on Int, String, List and Long that keep no state; each result depends only on its
 * receiver.
 */
package com.torvinix.domain

/**
 * True for 0, 2, 4, ...; used to stripe list rows.
 */
val Int.even: Boolean
    get() = this % 2 == 0

/**
 * Keeps only the digits, so "12a-3" gives "123"; a string without digits gives "".
 */
fun String.filterDigits(): String = filter { it.isDigit() }

/**
 * The largest number of the list, or 0 for an empty list.
 */
fun List<Int>.maxOrZero(): Int = maxOrNull() ?: 0

/**
 * Formats a duration in seconds as hours, minutes and seconds, for example 3725 gives "01:02:05".
 * Negative durations are shown as zero.
 */
fun Long.timeFromSeconds(): String {
    val total = coerceAtLeast(0)
    val hours = total / 3600
    // The minutes come from what is left after whole hours: 3725 % 3600 is 125, and 125 / 60 is 2.
    val minutes = total % 3600 / 60
    val seconds = total % 60
    // Hours do not wrap at 24, so 90000 gives "25:00:00". String.format uses the default locale.
    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}
