/*
 * Defines the three input kinds a date or time element can use, each pairing an input mask with a
 * SimpleDateFormat pattern in the device's default locale. Each getter creates a new
 * SimpleDateFormat on every access, so callers never share an instance, which matters because
 * SimpleDateFormat is not thread-safe.
 */
package com.torvinix.presentation.utils.builder

import java.text.SimpleDateFormat
import java.util.Locale

sealed class FormDateElementType {
    abstract val mask: String
    abstract val timeFormat: SimpleDateFormat

    object Date : FormDateElementType() {
        override val timeFormat: SimpleDateFormat
            get() = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        override val mask: String
            get() = "[00]{.}[00]{.}[9900]"
    }

    object Time : FormDateElementType() {
        override val timeFormat: SimpleDateFormat
            get() = SimpleDateFormat("HH:mm", Locale.getDefault())
        override val mask: String
            get() = "[00]{:}[00]"
    }

    object DateTime : FormDateElementType() {
        override val timeFormat: SimpleDateFormat
            get() = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        override val mask: String
            get() = "[00]{.}[00]{.}[9900]{ }[00]{:}[00]"
    }
}
