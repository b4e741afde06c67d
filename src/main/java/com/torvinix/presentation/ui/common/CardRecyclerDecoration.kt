/*
 * An item decoration that applies the same inset to every item, whatever its position.
 */
package com.torvinix.presentation.ui.common

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps for card lists and grids: half the spacing on every side of each card, so neighbours
 * are one spacing apart and the edges get half of it.
 */
class CardRecyclerDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer division: spacing 16 gives 8 per side, while an odd 15 gives 7, so neighbours
        // end up 14 apart.
        val half = spacing / 2
        outRect.set(half, half, half, half)
    }
}
