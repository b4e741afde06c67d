/*
 * Configures a file-picker field with the attribute's name as its label and hands it the owning
 * fragment's uriResult.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class FilePickerConfigurer(
        private val attribute: AttributeEntityPattern,
        private val fragment: EditPointCardDialogFragment
) : (BuilderDsl.FileContext) -> Unit {
    override fun invoke(filepicker: BuilderDsl.FileContext) {
        filepicker.apply {
            label(attribute.name)
            // Hands the picker the uriResult of the fragment passed in, so the field depends on
            // that fragment instance.
            uriPublisher(fragment.uriResult)
        }
    }
}
