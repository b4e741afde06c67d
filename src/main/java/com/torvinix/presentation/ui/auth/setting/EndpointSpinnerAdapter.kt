/*
 * Fills a spinner with saved endpoint strings below a fixed title row at position 0, taken from a
 * string resource, and maps a selected position back to its string.
 */
package com.torvinix.presentation.ui.auth.setting

import android.content.Context
import android.widget.ArrayAdapter
import com.torvinix.presentation.R

class EndpointSpinnerAdapter(context: Context) :
    ArrayAdapter<String>(context, R.layout.spinner_item, R.id.titleEndpointTV) {

    fun selectedItemToEndpoint(position: Int): String {
        // Returns an empty string when there are no items or the position is negative.
        if (isEmpty() || position < 0) return ""
        return getItem(position) ?: ""
    }

    fun replace(list: List<String>) {
        val itemsWithTitle = mutableListOf(context.getString(R.string.select_endpoint_from_list))
        // Inserts the endpoints after the title, so [a, b] becomes [title, a, b].
        itemsWithTitle.addAll(1, list)
        super.clear()
        super.addAll(itemsWithTitle)
    }
}
