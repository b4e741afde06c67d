/*
 * Binds an attribute whose value is a List into R.layout.item_attribute_list_type. Each element of
 * the list gets its own TextView in attributeListContainer, and a no_data line is shown when there
 * is nothing to show. The background follows the same position `even` rule as AttributeAdapter.
 * Rows are rebuilt from scratch on every bind, because the holder's view is reused.
 */
package com.torvinix.presentation.ui.common

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.inflate
import com.torvinix.presentation.utils.delegate.DelegateAdapter

class ListAttributeAdapter : DelegateAdapter<AttributeElement<*>>() {

    override fun onBind(item: AttributeElement<*>, holder: DelegateAdapter.DelegateViewHolder) {
        holder.itemView.run {
            setBackgroundColor(
                when (holder.adapterPosition.even) {
                    true -> getColor(R.color.secondTableViewColor)
                    false -> getColor(R.color.transparent)
                }
            )
            // Recycled holders still carry the TextViews from their previous item. Without
            // clearing them, the lines from each bind would pile up.
            findViewById<LinearLayout>(R.id.attributeListContainer).removeAllViews()
            (item.value as? List<*>)?.filterIsInstance<String>().let {
                if (it.isNullOrEmpty())
                    findViewById<LinearLayout>(R.id.attributeListContainer).addTextView(
                        resources.getString(
                            R.string.no_data
                        )
                    )
                else (item.value as? List<*>)?.forEach { listItem ->
                    findViewById<LinearLayout>(R.id.attributeListContainer).addTextView(listItem.toString())
                }
            }
            findViewById<TextView>(R.id.attributeListName).text = item.name
        }
    }

    /**
     * The inflated root is cast to TextView, so item_of_list_attribute must have a TextView as its
     * root. Any other root throws ClassCastException.
     */
    private fun ViewGroup.addTextView(text: String) {
        (inflate(R.layout.item_of_list_attribute) as TextView).also {
            it.text = text
        }.let {
            addView(it)
        }
    }

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        // A null item or an item of another type gives null?.value, which fails the `is List`
        // check and returns false.
        return (items[position] as? AttributeElement<*>?)?.value is List<*>
    }

    override fun getLayoutId(): Int = R.layout.item_attribute_list_type

}
