/*
 * A sealed set of drawing events: commands carrying a pixel size or palette color, argument-free
 * commands as singleton objects, and enabled-state updates for undo, redo and clear-all. The type
 * parameter is each event's payload type, Unit for the objects, and each case passes a private log
 * text.
 */
package com.torvinix.presentation.view.paint

import com.torvinix.domain.entity.rooms.detail.drawing.PaletteColor

sealed class DrawAction<T>(private val logMessage: String) {

    data class ChangePixelSize(val pixelSize: Int): DrawAction<Int>("pixelSize $pixelSize")

    data class ChangeColor(val newColor: PaletteColor): DrawAction<PaletteColor>("pixelSize $newColor")

    object Undo: DrawAction<Unit>("undo")

    object Redo: DrawAction<Unit>("redo")

    object ClearAll: DrawAction<Unit>("clearAll")

    object PencilSelect: DrawAction<Unit>("pencilSelect")

    object LasticSelect: DrawAction<Unit>("lasticSelect")

    data class UndoEnabled(val enabled: Boolean): DrawAction<Boolean>("undo $enabled")

    data class RedoEnabled(val enabled: Boolean): DrawAction<Boolean>("redo $enabled")

    data class ClearAllEnabled(val enabled: Boolean): DrawAction<Boolean>("clearAll $enabled")
}
