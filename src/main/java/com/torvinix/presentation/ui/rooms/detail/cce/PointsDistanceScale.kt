package com.torvinix.presentation.ui.rooms.detail.cce

/** Scales the primitive size into the distance used by reloadPoints. */
internal class PointsDistanceScale(private val primitiveNS: Float)
    : (Float) -> Float {
    /**
     * For example, primitiveNS 0.002 and scale 3 give a distance of 6.
     */
    override fun invoke(scale: Float): Float = primitiveNS * scale * 1000.0f
}
