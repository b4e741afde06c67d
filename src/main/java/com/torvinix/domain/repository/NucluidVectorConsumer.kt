/*
 * Accepts an edited nucluid vector synchronously, with no result or completion signal returned.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.NucluidVector

/**
 * Takes the nucluid vector edited for the current measure in point.
 */
interface NucluidVectorConsumer {
    fun saveNucluidVector(vector: NucluidVector)
}
