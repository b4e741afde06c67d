/*
 * Configures a text field for longer input: it has the attribute's name as label, multiline mode,
 * and a limit of three lines.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class MultilineTextConfigurer(
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.TextContext) -> Unit {
    override fun invoke(text: BuilderDsl.TextContext) {
        text.apply {
            label(attribute.name)
            multiline()
            // With maxLines set to 3, longer input is kept within three lines instead of growing
            // the field further.
            maxLines(3)
        }
    }
}
