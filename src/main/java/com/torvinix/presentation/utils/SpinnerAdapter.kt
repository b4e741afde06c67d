/*
 * Extends ArrayAdapter over its own copy of the items and changes what the Spinner sees: count can
 * hide a trailing title, and the drop-down can collapse the selected row. getView records the
 * Spinner's current selection, and isEnabled later compares against it. Filtering therefore
 * depends on getView having run first, and it lags one closed-view redraw behind a new selection.
 */
package com.torvinix.presentation.utils

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import com.torvinix.domain.entity.common.SpinnerItem
import com.torvinix.presentation.R

/**
 * Spinner adapter over SpinnerItems, showing each item's name in R.id.spinnerTextView of
 * R.layout.item_spinner (closed view and drop-down rows).
 *
 * @param isDropDownEnabled unused: the closed view draws no arrow of its own, the Spinner's
 * background draws one.
 * @param lastItemIsTitle the last item is a prompt: it is left out of count (and so of the
 * drop-down), and setSelection(count) shows it in the closed view.
 * @param shouldFilterItems the drop-down leaves out the item that is already selected.
 * @param detailed drop-down rows show the whole name over several lines instead of one
 * shortened line.
 */
open class SpinnerAdapter(
    context: Context,
    private val isDropDownEnabled: Boolean = false,
    private val lastItemIsTitle: Boolean = false,
    items: List<SpinnerItem> = ArrayList(),
    private val shouldFilterItems: Boolean = false,
    private val detailed: Boolean = false
) : ArrayAdapter<SpinnerItem>(context, R.layout.item_spinner, R.id.spinnerTextView, ArrayList(items)) {

    /**
     * The Spinner's selection, read whenever it asks for its closed view.
     */
    private var selectedPosition = -1

    /**
     * Every item held, the title item included.
     */
    val currentItems: List<SpinnerItem>
        get() = (0 until super.getCount()).mapNotNull { getItem(it) }

    /**
     * Notifications are switched off during clear and addAll so the spinner gets one change event
     * instead of several. ArrayAdapter turns them back on when notifyDataSetChanged runs.
     */
    fun replace(items: List<SpinnerItem>) {
        setNotifyOnChange(false)
        clear()
        addAll(items)
        notifyDataSetChanged()
    }

    /**
     * With lastItemIsTitle, three held items give a count of 2. An empty adapter stays at 0
     * instead of going to -1.
     */
    override fun getCount(): Int {
        val size = super.getCount()
        return if (lastItemIsTitle && size > 0) size - 1 else size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        (parent as? AdapterView<*>)?.let { selectedPosition = it.selectedItemPosition }
        val view = super.getView(position, convertView, parent)
        view.findViewById<TextView>(R.id.spinnerTextView)?.apply {
            // The item's name replaces the text ArrayAdapter set, which comes from the item's
            // toString.
            text = getItem(position)?.name
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        view.findViewById<TextView>(R.id.spinnerTextView)?.apply {
            text = getItem(position)?.name
            setSingleLine(!detailed)
            ellipsize = if (detailed) null else TextUtils.TruncateAt.END
            // Clears any compound drawables a recycled row may still carry.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // A filtered row is collapsed rather than removed, so positions keep matching the items.
        val hidden = !isEnabled(position)
        // A disabled row is kept in the list at a height of 1 pixel. The layout params are rebuilt
        // on every call, so a recycled collapsed row grows back to full height.
        view.layoutParams = AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (hidden) 1 else ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return view
    }

    override fun areAllItemsEnabled(): Boolean = !shouldFilterItems

    /**
     * With filtering on and the selection at 2, row 2 is disabled and collapsed. While the
     * selection is still -1, before any getView, no row is.
     */
    override fun isEnabled(position: Int): Boolean = !(shouldFilterItems && position == selectedPosition)
}
