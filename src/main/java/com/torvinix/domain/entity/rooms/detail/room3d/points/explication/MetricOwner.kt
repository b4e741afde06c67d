/*
 * Declares the centimeter and meter names an implementing type must supply.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

interface MetricOwner {
    val centimetersName: String
    val metersName: String
}
