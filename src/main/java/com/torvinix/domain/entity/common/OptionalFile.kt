/*
 * Tracks a file field's state: an existing file, a new temporary file, deleted, or none.
 */
package com.torvinix.domain.entity.common

import java.io.File

sealed class OptionalFile {
    data class ExistedFile(val name: String, val file: File) : OptionalFile()
    data class NewFile(val name: String, val tempFile: File) : OptionalFile()
    object DeletedFile : OptionalFile()
    object NotExistedFile : OptionalFile()
}
