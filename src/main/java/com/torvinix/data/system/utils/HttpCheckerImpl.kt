/*
 * Validates a URL by letting OkHttp parse it; only well-formed http or https URLs pass, and any
 * other input returns false.
 */
package com.torvinix.data.system.utils

import com.torvinix.domain.system.validation.HttpChecker
import javax.inject.Inject
import okhttp3.HttpUrl.Companion.toHttpUrl

class HttpCheckerImpl @Inject constructor() : HttpChecker {
    override fun check(url: String) =
            try {
                // The parsed result is discarded; only whether parsing throws matters.
                url.toHttpUrl()

                true
            } catch (e: Exception) {
                false
            }
}
