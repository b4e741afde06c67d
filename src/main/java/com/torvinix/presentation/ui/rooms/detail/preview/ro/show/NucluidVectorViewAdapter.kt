/*
 * Binds one VectorNucluidItem as a row of the nucluid_item_in_vector layout in a delegate-based
 * list. It shows the nucluid name and its percentage as contribution text, and hides the edit
 * controls so the row can only be viewed.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.show

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.torvinix.domain.even
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.toStringWithCommas
import com.torvinix.presentation.utils.delegate.DelegateAdapter

class NucluidVectorViewAdapter : DelegateAdapter<VectorNucluidItem>() {

    override fun onBind(item: VectorNucluidItem, holder: DelegateAdapter.DelegateViewHolder) {
        holder.itemView.apply {
            // Rows alternate in shade by adapter position: even positions get the
            // secondTableViewColor background and odd ones are reset to transparent. The reset is
            // needed because a recycled view keeps the colour from its last bind.
            if (holder.adapterPosition.even) setBackgroundColor(getColor(R.color.secondTableViewColor))
            else setBackgroundColor(getColor(R.color.transparent))

            findViewById<TextView>(R.id.nucluidName).text = item.nucluid.name
            findViewById<TextView>(R.id.contribution).text = resources.getString(R.string.nucluid_item_contribution_string, (item.nucluidPercentage).toStringWithCommas())
            findViewById<View>(R.id.deleteNucluid).visible = false
            findViewById<EditText>(R.id.et_nucluid_percent).visible = false
            findViewById<TextView>(R.id.contribution).visible = true
        }
    }


    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is VectorNucluidItem
    }

    override fun getLayoutId(): Int = R.layout.nucluid_item_in_vector
}
