/*
 * Lets a form pick one media file, copy it into app storage and publish it as an OptionalFile. The
 * select button starts a chooser with a per-element request code. Results arrive through the
 * UriAction stream given to setUriEventPublisher, which actuallySubscribe filters by that code.
 * onUriGet copies the content into a cache temp file, directly for small sizes or on an IO thread
 * behind a progress dialog for large ones, and then calls setValue. setValue updates the views and
 * pushes into fileSubject, the source of getObservableValue. Tapping the shown file copies it to
 * external storage for viewing; that copy is deleted on the next setValue or when the subscription
 * is disposed.
 */
package com.torvinix.presentation.utils.builder

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.domain.entity.common.OptionalFile
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getFileExtension
import com.torvinix.presentation.extension.visible
import com.torvinix.data.system.disposables.DisposablesProvider
import com.torvinix.presentation.ui.base.FileProgressLoadingDialogFragment
import com.torvinix.presentation.utils.UriAction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.math.abs

/**
 * Only the 100 is converted to Long, so 1024 * 1024 * 100 = 104,857,600 is computed as a Long.
 */
const val MAX_FILE_SIZE = 1024 * 1024 * 100.toLong()
/**
 * 1024 * 1024 * 10 = 10,485,760 bytes, the same number as the threshold written literally in
 * onUriGet.
 */
private const val MIN_FILE_SIZE_FOR_DIALOG = 1024 * 1024 * 10.toLong()

class FilesFormElement(
    private val fragment: Fragment,
    private val onFileChosenLog: (String) -> Unit,
    private val onFileLoadedLog: (String) -> Unit,
    id: String,
    @LayoutRes layout: Int
) :
    FormBuilder.FormElement<OptionalFile?, OptionalFile>(id, layout) {

    // fileSubject is a BehaviorRelay, so each new subscriber immediately gets the latest file;
    // hide() keeps callers from pushing into it.
    override fun getObservableValue(): Observable<OptionalFile> =
        fileSubject.hide()

    override fun transformValue(value: OptionalFile): OptionalFile = value

    // Truncating the hash to a Short and taking abs keeps the code in 0..32768. For example, a
    // hash of 65537 becomes 1. Two ids whose hashes share the low 16 bits get the same code and
    // would receive each other's results.
    private val requestId = abs(id.hashCode().toShort().toInt())
    private val fileSubject = BehaviorRelay.create<OptionalFile>()
    private lateinit var selectFileButton: TextView
    private lateinit var deleteButton: View
    private lateinit var fileItem: FrameLayout
    private lateinit var fileName: TextView
    // Nullable and accessed with ?., so a layout without labelContainer simply skips the
    // background colour.
    private var labelContainer: View? = null

    @ColorInt
    private var labelBackgroundColor: Int = Color.WHITE

    private var label: String = ""
    private var uriActions: Observable<UriAction>? = null
    // The external copy made by createFileForOpen, kept so it can be deleted later.
    private var needToDeleteFile: File? = null

    public override fun renderEnabledState() {
        deleteButton.visibility = View.VISIBLE
        selectFileButton.visibility = View.VISIBLE
    }

    public override fun renderDisabledState() {
        deleteButton.visibility = View.INVISIBLE
        selectFileButton.visibility = View.INVISIBLE
    }

    fun setLabel(label: String) = this.also {
        it.label = label
    }

    fun setLabelBackground(@ColorInt color: Int) = this.also {
        it.labelBackgroundColor = color
    }

    // Only actions carrying this element's requestId reach onUriGet. Disposing the composite also
    // deletes any pending external copy. If setUriEventPublisher was not called first, no results
    // are ever handled.
    override fun actuallySubscribe(disposableProvider: DisposablesProvider) {
        super.actuallySubscribe(disposableProvider)
        uriActions?.filter { it.requestId == requestId }
            ?.doOnDispose {
                needToDeleteFile?.delete()
                needToDeleteFile = null
            }
            ?.subscribe { onUriGet(it.uri, it.fileSize) }
            ?.let { disposableProvider.compositeDisposable.add(it) }
    }

    override fun postInflate() {
        selectFileButton = view.findViewById(R.id.selectFileButton)
        view.findViewById<TextView>(R.id.label).text = label
        labelContainer = view.findViewById(R.id.labelContainer)
        fileItem = view.findViewById(R.id.fileItem)
        fileName = view.findViewById(R.id.fileName)
        deleteButton = view.findViewById(R.id.deleteButton)

        labelContainer?.setBackgroundColor(labelBackgroundColor)
        fileItem.visible = false
        deleteButton.setOnClickListener {
            showDeleteDialog()
        }
        selectFileButton.setOnClickListener {
            val acceptedMimeTypes = listOf("image/*", "video/*", "audio/*")

            // The type is set to the first MIME pattern, and EXTRA_MIME_TYPES widens the choice to
            // all three.
            val files = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = acceptedMimeTypes.first()
                putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toTypedArray())
            }

            val intent = Intent.createChooser(files, fragment.requireContext().getString(
                R.string.select_file_text
            ))
            // The result comes back tagged with requestId, which is how the UriAction filter in
            // actuallySubscribe finds this element.
            fragment.startActivityForResult(intent, requestId)
        }
        super.postInflate()
    }

    // Confirming emits DeletedFile with listening on. Since DeletedFile is not a present file,
    // setValue hides the file row and shows the select button again.
    private fun showDeleteDialog() {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(R.string.delete_file_approve)
            .setPositiveButton(R.string.confirm) { _, _ ->
                setValue(OptionalFile.DeletedFile, true)
            }
            .setNegativeButton(R.string.cancel_text) { _, _ ->
            }
            .show()
    }

    // Must be called before actuallySubscribe, which reads the stream once.
    fun setUriEventPublisher(uriActions: Observable<UriAction>) = apply {
        this.uriActions = uriActions
    }

    private fun onUriGet(uri: Uri, fileSize: Long) {
        // A missing extension yields null, so the temp file is created with an empty suffix.
        val fileExtension =
            uri
                .getFileExtension(fragment.requireContext())
                ?.let { "." + it }
        val tempFile = File.createTempFile(
            UUID.randomUUID().toString(),
            fileExtension ?: "",
            fragment.requireContext().cacheDir
        )
        onFileChosenLog(uri.path ?: "")
        // File URIs use the last path segment. Content URIs query DISPLAY_NAME, falling back to ""
        // when the cursor is null or empty.
        val fileName =
            if (uri.scheme == "file") File(uri.path ?: "").name
            else
                view.context.contentResolver.query(
                    uri,
                    null,
                    null,
                    null,
                    null,
                    null
                ).use { cursor ->
                    if (cursor != null && cursor.moveToFirst()) cursor.getString(
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    ) else ""
                }
        // The branch depends on the fileSize reported with the UriAction, not on bytes actually
        // read. A 5 MiB file (5,242,880 bytes) is copied synchronously on the calling thread.
        view.context.contentResolver
            .openInputStream(uri)
            .let {
                // Files up to 10 MiB are copied right away, larger ones behind a progress dialog
                if (fileSize <= 10_485_760) {
                    it
                        .use { input ->
                            tempFile
                                .outputStream()
                                .use { output ->
                                    input?.copyTo(output, 4096)
                                }
                        }
                    // Reached only after both streams are closed, so the temp file is complete
                    // when it is published.
                    setValue(
                        OptionalFile.NewFile(fileName, tempFile),
                        true
                    )
                    onFileLoadedLog(tempFile.absolutePath)
                } else {
                    // Set from the back handler so that a copy finishing after cancellation does
                    // not publish the already deleted temp file.
                    var cancelled = false
                    showDialog(fileName) { dialog ->
                        dialog.setOnBackListener {
                            cancelled = true
                            tempFile.delete()
                        }
                        // The copy runs on an IO thread, while progress and completion are
                        // observed on the main thread, where the views are updated.
                        Observable.create<Long> { emitter ->
                            it.use { input ->
                                tempFile
                                    .outputStream()
                                    .use { output ->
                                        input?.copyToWithProgress(output, 4096, fileSize) { l ->
                                            emitter.onNext(l)
                                        }
                                        emitter.onComplete()
                                    }
                            }
                        }
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete {
                                // The cancelled check also covers a back press that happens
                                // between the last progress update and completion.
                                if (!cancelled) {
                                    setValue(
                                        OptionalFile.NewFile(
                                            fileName,
                                            tempFile
                                        ),
                                        true
                                    )
                                    onFileLoadedLog(tempFile.absolutePath)
                                }
                            }
                            .subscribe({ progress ->
                                dialog.updateProgress(progress)
                            }, {
                                // On a copy error the partial temp file is removed and no value is
                                // set.
                                tempFile.delete()
                            })
                    }
                }
            }
    }

    private fun showDialog(
        fileName: String,
        action: (dialog: FileProgressLoadingDialogFragment) -> Unit
    ) {
        // If a dialog with this tag is already shown, no new one is created and action is never
        // handed over, so this file is not copied.
        fragment.requireFragmentManager().findFragmentByTag("FileProgressLoadingDialogFragment_TAG")
            .let {
                if (it == null) {
                    FileProgressLoadingDialogFragment().apply {
                        setFileName(fileName)
                        setAction(action)
                    }.show(fragment.requireFragmentManager(), "FileProgressLoadingDialogFragment_TAG")
                    // Commits the show transaction immediately instead of waiting for the next
                    // frame.
                    fragment.requireFragmentManager().executePendingTransactions()
                }
            }
    }

    @Throws(IOException::class)
    private fun InputStream.copyToWithProgress(
        out: OutputStream,
        bufferSize: Int = DEFAULT_BUFFER_SIZE,
        fileSize: Long,
        progress: (bytesCopied: Long) -> Unit
    ) {
        // A zero fileSize would divide by zero below, so the copy throws IllegalArgumentException
        // instead.
        require(fileSize > 0)
        var bytesCopied: Long = 0

        val buffer = ByteArray(bufferSize)
        var bytesRead = this.read(buffer)
        var oldProgress = 0L
        while (bytesRead >= 0) {
            bytesCopied += bytesRead

            out.write(buffer, 0, bytesRead)
            bytesRead = this.read(buffer)

            ((bytesCopied * 100) / fileSize).let {
                // Integer percent, emitted only when it rises. With fileSize 20,000,000, 4096
                // bytes gives 0 and nothing is emitted; after 49 chunks, 200,704 bytes gives 1,
                // which is emitted.
                if (it > oldProgress) {
                    oldProgress = it

                    progress(oldProgress)
                }
            }
        }
    }

    override fun setValue(value: OptionalFile?, withListen: Boolean) {
        // Any external copy opened for viewing is deleted on each new value, including the same
        // value set again.
        needToDeleteFile?.delete()
        needToDeleteFile = null
        val isFileExists = value is OptionalFile.NewFile || value is OptionalFile.ExistedFile
        // A null or DeletedFile value shows the select button and hides the file row.
        selectFileButton.visible = !isFileExists
        fileItem.visible = isFileExists
        if (isFileExists) {
            fileItem.setOnClickListener {
                if (value != null) {
                    createFileForOpen(value)
                }
            }
        }
        if (value is OptionalFile.NewFile) {
            fileName.text = value.name
        }
        if (value is OptionalFile.ExistedFile) {
            fileName.text = value.name
        }
        // With withListen false, or a null value, only the views change and nothing is emitted.
        if (withListen && value != null) {
            fileSubject.accept(value)
        }
    }

    private fun createFileForOpen(value: OptionalFile) {
        // Only reached for NewFile or ExistedFile, because setValue installs the click listener
        // only for those two types.
        val fileToOpen = when (value) {
            is OptionalFile.NewFile -> {
                value.tempFile
            }
            else -> {
                value as OptionalFile.ExistedFile
                value.file
            }
        }

        // Copies into the external "card" directory under a random name, keeping the source
        // extension so viewer apps can recognise the type.
        val storageDir = fragment.requireContext().getExternalFilesDir("card")
        val fileLocationInExternalStorageForRead = File.createTempFile(
            UUID.randomUUID().toString(),
            "." + fileToOpen.extension,
            storageDir
        )
        fileToOpen.copyTo(fileLocationInExternalStorageForRead, overwrite = true)

        // Exposes the copy through the app's FileProvider authority, and
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
        val uri = FileProvider.getUriForFile(
            fragment.requireContext(),
            "com.torvinix.presentation.fileprovider",
            fileLocationInExternalStorageForRead
        )

        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Remembered so that setValue or disposal can delete it; deleteOnExit only adds a fallback
        // for when the process exits normally.
        needToDeleteFile = fileLocationInExternalStorageForRead
        fileLocationInExternalStorageForRead.deleteOnExit()
        val chooser = Intent.createChooser(intent, fragment.requireContext().getString(
            R.string.choose_file_text
        ))
        ContextCompat.startActivity(fragment.requireContext(), chooser, null)
    }
}
