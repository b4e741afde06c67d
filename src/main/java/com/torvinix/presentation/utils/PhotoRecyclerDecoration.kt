/*
 * RecyclerView calls getItemOffsets for each child during layout, and it adds the single spacing
 * value to exactly one side of that child's offset rect.
 */
package com.torvinix.presentation.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing between the items of a photo strip: after every item but the last, to the right in a
 * horizontal list and below in a vertical one.
 */
class PhotoRecyclerDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION covers a view that is being removed. The last item gets no trailing gap, so
        // a three-photo strip has two gaps.
        if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) return
        // A layout manager that is not a LinearLayoutManager, or a missing one, counts as
        // horizontal and gets right spacing.
        val vertical = (parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.VERTICAL
        if (vertical) outRect.bottom = spacing else outRect.right = spacing
    }
}
