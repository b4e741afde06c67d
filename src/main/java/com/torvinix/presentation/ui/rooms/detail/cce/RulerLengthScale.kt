package com.torvinix.presentation.ui.rooms.detail.cce

/** Scales the primitive size into the ruler length used by configRulers. */
internal class RulerLengthScale(private val primitiveNS: Float) :
    (Float) -> Float {
    /**
     * For example, primitiveNS 2 and scale 5 give a ruler length of 1.
     */
    override fun invoke(scale: Float): Float = primitiveNS * scale * 0.1f
}
