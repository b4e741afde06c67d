/*
 * Gives a media record's id, passing it through defaultIfEmpty even when the receiver is null.
 */
package com.torvinix.data.models

import com.torvinix.data.extension.defaultIfEmpty

fun MediaInfo?.idOrEmpty(): String = this?.id.defaultIfEmpty()
