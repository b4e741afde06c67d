package com.torvinix.presentation.utils.builder

/**
 * 100 MiB, which is 104857600 bytes.
 */
const val MAX_FILE_SIZE = 1024 * 1024 * 100.toLong()
/**
 * 10 MiB, which is 10485760 bytes.
 */
private const val MIN_FILE_SIZE_FOR_DIALOG = 1024 * 1024 * 10.toLong()
