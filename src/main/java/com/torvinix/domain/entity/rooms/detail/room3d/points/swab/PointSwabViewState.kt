/*
 * Immutable state with a last and a current swab measure, both null by default, an
 * edit-last-measure flag, and the swab types offered.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.swab

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType

data class PointSwabViewState(
    val lastSwab: PointMeasure.SwabMeasure? = null,
    val swab: PointMeasure.SwabMeasure? = null,
    val editLastMeasureOpen: Boolean = false,
    val swabTypes: List<SwabType> = emptyList()
)
