/*
 * Nine drawing palette colors; ordinals follow declaration order, so reordering them changes the
 * ordinals.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

enum class PaletteColor {
    BLACK, GRAY, WHITE,
    PINK, BLUE, GREEN,
    YELLOW, ORANGE, RED
}
