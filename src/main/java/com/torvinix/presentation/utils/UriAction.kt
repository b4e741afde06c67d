package com.torvinix.presentation.utils

import android.net.Uri

/**
 * A file picked for the form element that started the request with requestId.
 */
data class UriAction(val requestId: Int, val uri: Uri, val fileSize: Long)
