package com.torvinix.presentation.view.paint

import android.graphics.Path

/**
 * One stroke of DrawView. Each stroke gets its own instance, which keys its snapshot in the
 * undo and redo maps.
 */
class DrawPath : Path()
