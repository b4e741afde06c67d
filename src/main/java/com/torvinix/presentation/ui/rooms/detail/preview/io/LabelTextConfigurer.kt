/*
 * Configures a single-line text field, setting only its label to the attribute's name.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class LabelTextConfigurer(
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.TextContext) -> Unit {
    override fun invoke(text: BuilderDsl.TextContext) {
        text.apply { label(attribute.name) }
    }
}
