/*
 * Manages downloaded files stored under the injected files directory as name plus extension, and
 * clears the pictures directory. saveFile streams a response body to disk and returns either
 * success or the next attempt number, leaving any repeat to the caller. The other methods look up,
 * copy or delete these files.
 */
package com.torvinix.data.storage.database.repository.synchronization

import com.torvinix.data.toothpick.qualifier.FilesDir
import com.torvinix.data.toothpick.qualifier.PicturesDir
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import javax.net.ssl.SSLProtocolException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import timber.log.Timber

/* Constants */
/**
 * Returned by [FileProvider.saveFile] when the file was saved;
 * otherwise the next attempt number is returned.
 */
const val SUCCESS_VALUE = -1
/**
 * Highest depth at which an SSL protocol error is still turned into a retry number instead of
 * being rethrown.
 */
private const val TRY_LIMIT = 5

class FileProvider @Inject constructor(
    @FilesDir
    private val filesDir: String,
    @PicturesDir
    private val picturesDir: String
) {

    fun saveFile(body: ResponseBody, fileName: String, fileExtension: String, depth: Int): Int {
        // Creates the files directory, including its parents, so the target file can be created
        // inside it.
        val file = File(filesDir + File.separator)
        if (!file.exists()) file.mkdirs()
        val filePath = File(filesDir + File.separator + fileName + "." + fileExtension)
        return safeSaveFile(body, filePath, depth)
    }

    /**
     * Deletes any existing file with this name
     * so writing starts from an empty file
     */
    private fun safeSaveFile(body: ResponseBody, filePath: File, depth: Int): Int {
        filePath.delete()
        filePath.createNewFile()
        return try {
            pureSave(body, filePath)
            SUCCESS_VALUE
        } catch (e: SSLProtocolException) {
            // With TRY_LIMIT 5, depth 2 returns 3 while depth 5 rethrows. Other exceptions
            // propagate at once. A partly written file stays in place until the next attempt
            // deletes it.
            if (depth >= TRY_LIMIT) throw e
            Timber.e("Error while writing file, repeating!")
            Timber.e(e)
            depth + 1
        }
    }

    private fun pureSave(body: ResponseBody, filePath: File) {
        // use closes both streams even when the copy fails, and data is copied in 4 KiB chunks.
        body.byteStream().use { input ->
            FileOutputStream(filePath).use { output ->
                input.copyTo(output, 4 * 1024)
            }
        }
    }

    fun getFileWithIdAndExtension(id: String, extension: String): File {
        return File(filesDir + File.separator + id + "." + extension)
    }

    fun fileExist(fileName: String, extension: String): Boolean {
        val file = File(filesDir + File.separator + fileName + "." + extension)
        return file.exists()
    }

    fun getFile(
        fileName: String,
        extension: String,
        mediaTypeString: String,
        serverFileName: String
    ): MultipartBody.Part {
        val file = File(filesDir + File.separator + fileName + "." + extension)
        // The local file is copied under the server's name, overwriting any earlier copy, so that
        // name is what the multipart part sends in the upload field.
        val renamedCopy =
            File(filesDir + File.separator + serverFileName + "." + extension).apply {
                file.copyTo(this, true)
            }
        val requestBody = renamedCopy.asRequestBody(mediaTypeString.toMediaTypeOrNull())
        return MultipartBody.Part.createFormData("upload", renamedCopy.name, requestBody)
    }

    fun deleteFile(fileName: String, extension: String) {
        Timber.e("Delete file $fileName")
        val file = File(filesDir + File.separator + fileName + "." + extension)
        if (file.exists()) file.delete()
    }

    /**
     * Clears the pictures directory.
     */
    fun deletePictures() {
        val file = File(picturesDir + File.separator)
        if (file.exists()) {
            // deleteRecursively removes the directory itself as well as its contents.
            file.deleteRecursively()
        }
    }
}
