/*
 * A FrameLayout that turns itself a quarter turn as soon as it is created and has no attributes of
 * its own.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Holds the RangeSlider of PointsSizePanel and turns it upright, smaller values at the bottom.
 * The turn happens around the centre, so the bar needs a square place: PointsSizePanel makes
 * rangeBarContainer as wide as it is high.
 */
class CustomRangeBar(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    init {
        // View rotation is in degrees clockwise about the pivot, which is the centre by default.
        rotation = VERTICAL_ROTATION
    }
}

private const val VERTICAL_ROTATION = 270f
