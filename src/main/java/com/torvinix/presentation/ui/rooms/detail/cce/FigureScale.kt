/*
 * Maps a scale factor to a uniform 3D scale vector for the figure kind chosen at construction, for
 * use anywhere a Float-to-vector function is expected.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import com.dorvono.cce.model.CCEVector3
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType

internal class FigureScale(private val figure: MeasureType.Figure)
    : (Float) -> CCEVector3 {
    /**
     * Star figures get twice the scale on every axis, so scale 1.5 gives 3.
     */
    override fun invoke(scale: Float): CCEVector3 = when (figure) {
        MeasureType.Figure.STAR -> CCEVector3(2 * scale)
        else -> CCEVector3(scale)
    }
}
