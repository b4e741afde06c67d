/*
 * Declares a private file-level limit of 10 named MAX_PATHS_SIZE.
 */
package com.torvinix.presentation.view.paint

private const val MAX_PATHS_SIZE = 10
