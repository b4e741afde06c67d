/*
 * Configures a time field from an attribute pattern: the attribute's name becomes the label, and
 * TimeErrorHandler controls how errors are shown.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import com.torvinix.domain.entity.AttributeEntityPattern
import com.torvinix.presentation.utils.builder.BuilderDsl

class TimeConfigurer(
        private val attribute: AttributeEntityPattern
) : (BuilderDsl.TimeContext) -> Unit {
    override fun invoke(time: BuilderDsl.TimeContext) {
        time.apply {
            label(attribute.name)
            errorHandler(TimeErrorHandler)
        }
    }
}
