/*
 * Moves a temporary media file into the app files directory under a new random UUID name and
 * describes the copy as MediaInfo. Size, extension and MIME type are read from the copied file.
 */
package com.torvinix.data.service.room

import com.torvinix.data.models.MediaInfo
import com.torvinix.data.system.utils.getMimeType
import com.torvinix.data.toothpick.qualifier.FilesDir

import java.io.File
import java.util.UUID

import javax.inject.Inject

/**
 * File rename
 */
class MediaInfoMaker @Inject constructor(
        @FilesDir private val filesDir: String
) {
    /**
     * Copies the file, then deletes the temporary one, so only the copy under filesDir remains.
     */
    fun makeMediaInfo(tempPhotoUri: String): MediaInfo {
        val tempFile = File(tempPhotoUri)

        val newId = UUID.randomUUID().toString()

        // overwrite = true replaces any file already at the target path; copyTo throws if the
        // source file does not exist.
        val newFile = tempFile.copyTo(File(
                filesDir + File.separator + newId +
                        "." + tempFile.extension),
                overwrite = true, bufferSize = 1024)

        tempFile.delete()

        return MediaInfo(
                mediaType = newFile.getMimeType(),
                extension = newFile.extension,
                hash = null,
                version = 0, //TODO change
                size = newFile.length(),
                id = newId,
                name = "$newId${newFile.extension.takeIf { it.isNotEmpty() }?.let { ".$it" }}"
        )
    }

    /**
     * Unlike makeMediaInfo, this keeps the temporary file and uses the caller's fileName as the
     * name, while the stored file is still named by the new UUID.
     */
    fun makeDrawMediaInfo(tempPhotoUri: String, fileName: String): MediaInfo {
        val tempFile = File(tempPhotoUri)

        val newId = UUID.randomUUID().toString()

        val newFile = tempFile.copyTo(File(
                filesDir + File.separator + newId +
                        "." + tempFile.extension),
                overwrite = true, bufferSize = 1024)

        return MediaInfo(
                mediaType = newFile.getMimeType(),
                extension = newFile.extension,
                hash = null,
                version = 0,
                size = newFile.length(),
                id = newId,
                name = fileName
        )
    }
}
