/*
 * Binds attribute name/value string pairs into table rows, alternating the row background by
 * adapter position.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter

class MeasureAdapter:
    DelegateAdapter<Pair<String, String>>() {
    @JvmName("onBindAny")
    fun onBind(item: Any, holder: DelegateViewHolder) {
        onBind(item as Pair<String, String>, holder)
    }

    override fun onBind(item: Pair<String, String>, holder: DelegateViewHolder) {
        holder.itemView.run {
            // Rows at even positions get secondTableViewColor and the rest are transparent, which
            // alternates the row shading.
            setBackgroundColor(
                if((holder.adapterPosition).even) ContextCompat.getColor(context, R.color.secondTableViewColor)
                else ContextCompat.getColor(context, R.color.transparent))

            findViewById<TextView>(R.id.attributeName).text = item.first
            findViewById<TextView>(R.id.attributeValue).text = item.second
        }
    }

    /**
     * This accepts any Pair, because type arguments are erased at runtime.
     */
    override fun isForViewType(items: List<*>, position: Int): Boolean =
        items[position] is Pair<*, *>

    override fun getLayoutId(): Int = R.layout.item_measure_attribute
}
