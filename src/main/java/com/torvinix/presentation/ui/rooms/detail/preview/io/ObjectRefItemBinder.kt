/*
 * Draws one chosen object reference into the TextView with id listItem. It writes the item's name
 * and picks colors based on whether the field is enabled.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import android.graphics.Color
import android.view.View
import android.widget.TextView

import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor

object ObjectRefItemBinder : (View, ItemRef, Boolean) -> Unit {
    override fun invoke(itemBinding: View, item: ItemRef, enabled: Boolean) {
        // Enabled items get a light grey-blue background with white text. Disabled ones get the
        // disabled background with black text, so the text keeps contrast in both states.
        if (enabled) {
            itemBinding
                    .findViewById<TextView>(R.id.listItem)
                    .setBackgroundColor(itemBinding.getColor(R.color.colorLightGreyBlue))
            itemBinding.findViewById<TextView>(R.id.listItem).setTextColor(Color.WHITE)
        } else {
            itemBinding
                    .findViewById<TextView>(R.id.listItem)
                    .setBackgroundColor(itemBinding.getColor(R.color.disable_background))
            itemBinding.findViewById<TextView>(R.id.listItem).setTextColor(Color.BLACK)
        }
        // The name is written on every call, whichever branch ran, so a reused view always shows
        // the current item.
        itemBinding.findViewById<TextView>(R.id.listItem).text = item.name
    }
}
