/*
 * Configures a multi-selection field for an attribute. It labels the field and binds each chosen
 * item with ObjectRefItemBinder in the object_ref_item layout. Choices are picked in a dialog set
 * up by ObjectRefDialogConfigurer, and the available items come from the attribute's constraints.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.domain.entity.common.ItemRef
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.builder.BuilderDsl

class MultiSelectionConfigurer(
        private val attribute: AttributeEntityPattern,
        private val fragment: EditPointCardDialogFragment
) : (BuilderDsl.MultiSelectionContext<ItemRef>) -> Unit {
    override fun invoke(multiselection: BuilderDsl.MultiSelectionContext<ItemRef>) {
        multiselection.apply {
            label(attribute.name)
            itemBinding(R.layout.object_ref_item, ObjectRefItemBinder)
            dialog(ObjectRefDialogConfigurer(fragment))
            // Each constraint becomes an ItemRef of its id and name, and toSet collapses any refs
            // that compare equal. Null constraints give an empty set, so the field offers no
            // choices.
            selectionItems(
                    attribute.constraints?.map { ItemRef(it.id, it.name) }?.toSet() ?: emptySet()
            )
        }
    }
}
