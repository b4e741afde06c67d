package com.torvinix.presentation.ui.rooms.detail.cce

/**
 * Closed and open guideline fractions of the parent width; 0.15 and 0.85 leave equal side margins.
 */
private const val EXPLICATION_LEFT_GUIDELINE_CLOSE: Float = 0f

private const val Z_MODIFICATOR: Float = 300f

private const val EXPLICATION_LEFT_GUIDELINE_OPEN: Float = 0.15f

private const val EXPLICATION_RIGHT_GUIDELINE_CLOSE: Float = 0.85f

private const val EXPLICATION_RIGHT_GUIDELINE_OPEN: Float = 1f

private const val POINTS_GUIDELINE_CLOSE: Float = 0f

private const val POINTS_GUIDELINE_OPEN: Float = 0.3f

private const val SCALE_POINTS: Float = 0.6f
