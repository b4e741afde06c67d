/*
 * Binds one attribute row whose value is not a list into R.layout.item_attribute, showing the name
 * and the value's toString. The background comes from the `even` flag of the holder's adapter
 * position. Its type check is the exact opposite of ListAttributeAdapter's, so each
 * AttributeElement goes to exactly one of the two adapters.
 */
package com.torvinix.presentation.ui.common

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter

class AttributeAdapter : DelegateAdapter<AttributeElement<*>>() {

    override fun onBind(item: AttributeElement<*>, holder: DelegateAdapter.DelegateViewHolder) {
        holder.itemView.run {
            setBackgroundColor(
                when (holder.adapterPosition.even) {
                    true -> ContextCompat.getColor(context, R.color.secondTableViewColor)
                    false -> ContextCompat.getColor(context, R.color.transparent)
                }
            )
            findViewById<TextView>(R.id.attributeName).text = item.name
            // If the value can be null, Kotlin's toString on a nullable receiver shows the text
            // "null" here.
            findViewById<TextView>(R.id.attributeValue).text = item.value.toString()
        }
    }

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        // A null item or an item of another type yields false. For example, a value of "12" is
        // claimed here, while listOf("a") is claimed by ListAttributeAdapter.
        return (items[position] as? AttributeElement<*>?)?.let { it.value !is List<*> } ?: false
    }

    override fun getLayoutId(): Int = R.layout.item_attribute

}
