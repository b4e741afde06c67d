/*
 * Shows a non-cancelable file-loading dialog with a 0–100 seek bar. `onCreateDialog` inflates the
 * view, and every later call reaches the widgets through it. Each `onResume` wires the cancel
 * button, shows the file name and drains progress updates queued while state was saved. The action
 * runs only on the first resume, so it and the file name must be set before then. A progress value
 * of 100 or more dismisses the dialog.
 */
package com.torvinix.presentation.ui.base

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.torvinix.presentation.R
import java.util.concurrent.ConcurrentLinkedQueue

class FileProgressLoadingDialogFragment : AppCompatDialogFragment() {

    /**
     * Assigned in `onCreateDialog`; `onResume` and `updateProgress` require it to be set first.
     */
    private lateinit var inflatedView: View
    /**
     * Holds progress updates deferred while the fragment's state is saved, run in FIFO order on
     * the next resume.
     */
    private val queue = ConcurrentLinkedQueue<(() -> Unit)>()
    private var action: ((FileProgressLoadingDialogFragment) -> Unit)? = null
    private var listener: (() -> Unit)? = null
    private var firstTime: Boolean = true
    private var fileName: String = ""

    companion object {
        const val TAG = "FileProgressLoadingDialogFragment_TAG"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        return inflater.inflate(R.layout.dialog_file_loading, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val layoutInflater = requireActivity().layoutInflater
        inflatedView = layoutInflater.inflate(R.layout.dialog_file_loading, null)
        // Matches the threshold of 100 at which `updateProgress` dismisses.
        inflatedView.findViewById<SeekBar>(R.id.seekBar).max = 100
        return AlertDialog.Builder(requireContext(), R.style.FileLoadingDialogTheme)
            .setView(inflatedView)
            .create()
    }

    fun setAction(action: (FileProgressLoadingDialogFragment) -> Unit) {
        this.action = action
    }

    fun setFileName(fileName: String) {
        this.fileName = fileName
    }

    fun setOnBackListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onResume() {
        super.onResume()
        // The back listener runs before the dialog dismisses.
        inflatedView.findViewById<TextView>(R.id.cancelFileLoading).setOnClickListener {
            listener?.invoke()
            dismiss()
        }
        inflatedView.findViewById<TextView>(R.id.fileNameTV).text = fileName

        if (firstTime) {
            if (action != null) {
                // Run the action on the main thread after a short delay
                Handler(Looper.getMainLooper()).postDelayed({
                    // Receives this fragment, so the action can drive `updateProgress`.
                    action?.invoke(this)
                }, 50)
            }
            // Ensures later resumes do not rerun the action.
            firstTime = false
        }

        // Returns the head of the queue, or null if the queue is empty
        var action: (() -> Unit)?
        do {
            action = queue.poll()
            action?.invoke()
        } while (action != null)
    }

    fun updateProgress(newProgress: Long) {
        // Dismissing after state is saved would commit a fragment transaction illegally, so the
        // update waits in the queue until `onResume`.
        if (isStateSaved) {
            queue.add {
                inflatedView.findViewById<SeekBar>(R.id.seekBar).progress = newProgress.toInt()
                if (newProgress >= 100) dismiss()
            }
        } else {
            inflatedView.findViewById<SeekBar>(R.id.seekBar).progress = newProgress.toInt()
            if (newProgress >= 100) dismiss()
        }
    }
}
