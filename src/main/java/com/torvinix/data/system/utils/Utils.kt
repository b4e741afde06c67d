/*
 * Small helpers: timing a Completable from subscription to completion, and resolving a file's MIME
 * type from its extension.
 */
package com.torvinix.data.system.utils

import android.webkit.MimeTypeMap
import io.reactivex.Completable
import java.io.File
import java.util.Locale
import timber.log.Timber

fun profile(effect: Completable, operationName: String): Completable {
    var startTime = 1L

    // The timer starts at subscribe rather than at creation; elapsed milliseconds are logged only
    // on completion, and nothing is logged on error.
    return effect.doOnSubscribe { startTime = System.currentTimeMillis() }
            .doOnComplete {
                Timber.e("$operationName has taken ${System.currentTimeMillis() - startTime}")
            }
}

fun File.getMimeType(fallback: String = "image/*"): String {
    return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))
            ?: fallback
}
