/*
 * Ruler drawing settings; the point radius and label height default to multiples of pipeRadius,
 * e.g. 0.1 and 0.2 for 0.05, computed once at construction.
 */
package com.dorvono.cce.model

data class RulerConfig(
    var pipeRadius: Float = 0.05f,
    var pointRadius: Float = pipeRadius * 2,
    var labelHeight: Float = pipeRadius * 4,
    var needCreatePoints: Boolean = true,
    var needCreateMainPointIfNeedCreatePoints: Boolean = false,
    var pipeColor: CCEVector3 = CCEVector3(0.2f, 0.2f, 0.2f),
    var labelColor: CCEVector3 = CCEVector3(0.2f, 0.2f, 0.2f),
    var rulerOffset: CCEVector3 = CCEVector3()
)
