package com.torvinix.presentation.ui.rooms.detail.cce

/**
 * Guideline fractions of the parent width; each panel has a closed and an open value.
 */
private const val ROOM_3D_LEFT_GUIDELINE_CLOSE: Float = 0f

private const val ROOM_3D_LEFT_GUIDELINE_OPEN: Float = 0.15f

private const val ROOM_3D_RIGHT_GUIDELINE_CLOSE: Float = 0.85f

private const val ROOM_3D_RIGHT_GUIDELINE_OPEN: Float = 1f

private const val POINTS_GUIDELINE_CLOSE: Float = 0f

private const val POINTS_GUIDELINE_OPEN: Float = 0.3f
