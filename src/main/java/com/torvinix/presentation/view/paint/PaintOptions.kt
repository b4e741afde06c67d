package com.torvinix.presentation.view.paint

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * View : 페인트 옵션
 */
data class PaintOptions(
    @ColorInt var color: Int = Color.RED,
    var strokeWidth: Float = 4f,
    var isLasticOn: Boolean = false,
)
