/*
 * Shows a full-screen camera dialog that the user cannot cancel, captures one photo, saves it as a
 * JPEG in the app cache directory and hands the file to subscribers of result(). The dialog view
 * is inflated in onCreateDialog and kept in inflatedView. onViewCreated then wires that view: the
 * capture button calls takePicture, and the camera listener writes the picture, emits the file on
 * fileRelay and dismisses the dialog. Opening and closing are logged through OperationRelay from
 * onCreate and onDestroy. Both entries carry the current user's name from prefs, and the opening
 * entry also carries the room and building from the scope.
 */
package com.torvinix.presentation.ui.base

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf

import com.jakewharton.rxrelay2.PublishRelay
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.toothpick.qualifier.RoomInfoQualifier
import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.domain.system.logging.CameraResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView

import io.reactivex.Observable

import java.io.File
import java.util.UUID

class TakePhotoDialogFragment : MviBaseDialogFragment<StubView, StubPresenter>() {

    companion object {
        const val TAG = "com.torvinix.presentation.ui.base.TakePhotoDialogFragment_TAG"

        /**
         * Stores the parent scope name under "parent_scope_name"; a null argument falls back to
         * "data module scope".
         */
        fun newInstance(parentScope: String? = null) = TakePhotoDialogFragment().apply {
            arguments = bundleOf(
                "parent_scope_name"
                        .to(parentScope ?: "data module scope")
            )
        }
    }

    override val layoutRes: Int = R.layout.fragment_make_photo

    /**
     * A publish relay delivers a file only to subscribers already attached through result() when
     * it is emitted; nothing is replayed to later subscribers.
     */
    private val fileRelay = PublishRelay.create<File>()
    private val operationLogger by lazy { scope.getInstance(OperationRelay::class.java) }
    private val prefs by lazy { scope.getInstance(AppPrefsProvider::class.java) }
    private val roomInfo by lazy { scope.getInstance(RoomInfo::class.java, RoomInfoQualifier::class.java.name) }

    override fun createPresenter(): StubPresenter = StubPresenter()

    /**
     * Set in onCreateDialog; onViewCreated reads it, so access throws if onCreateDialog has not
     * run first.
     */
    private lateinit var inflatedView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)
        // setCancelable(false) stops back presses and outside touches from closing the dialog; in
        // this class the only dismiss call is in the picture callback.
        return AlertDialog.Builder(requireContext(), R.style.TakePhotoDialogTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logCameraOn()
        setStyle(STYLE_NORMAL, R.style.TakePhotoDialogTheme)
    }

    override fun onDestroy() {
        logCameraOff()
        super.onDestroy()
    }

    private fun logCameraOn() {
        operationLogger.pushOperation(
            Operation.CameraOperation(
                CameraResult.SuccessCameraOpen(getString(R.string.resultSuccess)),
                getString(R.string.logOpenCamera)
            )
                .setAccessSubject(prefs.currentUser.fullName)
                .withAdditionalData(
                    getString(
                        R.string.logChosenRoomAndBuilding,
                        roomInfo.name,
                        roomInfo.buildingName
                    )
                )
        )
    }

    private fun logCameraOff() {
        operationLogger.pushOperation(
            Operation.CameraOperation(
                CameraResult.SuccessCameraClose(getString(R.string.resultSuccess)),
                getString(R.string.logCloseCamera)
            )
                .setAccessSubject(prefs.currentUser.fullName)
        )
    }

    override fun onStart() {
        super.onStart()
        // Expands the window to fill the screen in both directions; if the dialog or its window is
        // null, nothing is resized.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Ties opening and closing the camera to the fragment's view lifecycle.
        inflatedView.findViewById<CameraView>(R.id.camera).setLifecycleOwner(viewLifecycleOwner)
        inflatedView.findViewById<ImageView>(R.id.takePhotoButton).setOnClickListener {
            inflatedView.findViewById<CameraView>(R.id.camera).takePicture()
        }
        inflatedView.findViewById<CameraView>(R.id.camera).apply {
            addCameraListener(object : CameraListener() {
                override fun onPictureTaken(result: PictureResult) {
                    super.onPictureTaken(result)
                    // Creates an empty file with a random UUID prefix and a .jpg suffix in the
                    // cache directory, for the picture to be written into.
                    val path = File.createTempFile(UUID.randomUUID().toString(), ".jpg", requireContext().cacheDir)
                    result.toFile(path) {
                        // A null file means the write did not produce a file: nothing is emitted,
                        // but the dialog is still dismissed.
                        if (it != null) {
                            fileRelay.accept(it)
                        }
                        dismiss()
                    }
                }
            })
        }
    }

    fun result(): Observable<File> = fileRelay.hide()
}
