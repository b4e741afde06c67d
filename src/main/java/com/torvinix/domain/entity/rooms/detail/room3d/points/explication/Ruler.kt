/*
 * Decides whether a ruler at integer coordinates should mark a given point, and formats the
 * straight-line distance to it: centimeters below 200 mm, and meters with one decimal digit
 * otherwise.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sqrt

data class Ruler(
    val x: Int,
    val y: Int,
    val z: Int,
    val label: String,
    override val centimetersName: String,
    override val metersName: String
) : MetricOwner {

    // expected that point coordinates is in millis
    fun shouldShowOnExplication(pointX: Int, pointY: Int, pointZ: Int): Boolean {

        val distMillis = sqrt(pow(pointX - x) + pow(pointY - y) + pow(pointZ - z))
        val zDistMillis = abs(pointZ - z)

        // A point is shown only when its vertical offset is under 200 mm, except near points
        // (within 200 mm) whose vertical offset is at least half the distance. For example, a
        // point 100 mm straight above is hidden, while one 150 mm sideways with z 10 is shown.
        return (
                zDistMillis < 200 && !(zDistMillis >= distMillis / 2 && distMillis <= 200.0)
                )
    }

    // expected that point coordinates is in millis
    fun distanceLabel(pointX: Int, pointY: Int, pointZ: Int): String {
        val distMillis = sqrt(pow(pointX - x) + pow(pointY - y) + pow(pointZ - z))
        return distMillis.absoluteValue.textRepresentationOfDistance
    }

    // distance in millis
    private val Double.textRepresentationOfDistance: String
        get() {
            assert(this >= 0)

            return when {
                this < 200.0 -> centimeterText
                else -> meterText
            }
        }

    // distance in millis
    private val Double.centimeterText: String
        get() {
            // Truncates toward zero, so 153.7 mm gives 15.
            val centimeters = (this / 10).toInt()
            return "$centimeters$centimetersName"
        }

    // distance in millis
    private val Double.meterText: String
        get() {
            val meters = (this / 1000).toInt()
            // This is whole decimeters, and only its last digit becomes the decimal, so 1234 mm
            // yields "1,2" followed by metersName.
            val decimeters = (this / 100).toInt()
            return "$meters,${decimeters.toString().last()}$metersName"
        }

    private fun pow(value: Int): Double {
        return value.toDouble().pow(2)
    }
}
