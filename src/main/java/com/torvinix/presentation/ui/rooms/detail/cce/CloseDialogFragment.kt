/*
 * Asks the user to confirm closing a room and reports the answer as an Observable<Boolean>.
 * newInstance stores the optional task name in the arguments. onCreateDialog formats that name
 * into the title and builds a non-cancelable alert. Button clicks and dismissal push the answer
 * into one relay, which callers read through response().
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.presentation.R
import io.reactivex.Observable

class CloseDialogFragment : DialogFragment() {

    private lateinit var inflatedView: View
    /**
     * A PublishRelay delivers only to current subscribers, so response() must be subscribed before
     * the dialog is shown.
     */
    private val responseRelay = PublishRelay.create<Boolean>()

    /**
     * Every dismissal sends false, so closing the dialog without pressing a button still gives an
     * answer.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        responseRelay.accept(false)
    }

    /**
     * hide() exposes the relay as a plain Observable, so callers cannot push values into it.
     */
    fun response(): Observable<Boolean> = responseRelay.hide()

    @Suppress("ReplaceGetOrSet")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        inflatedView = inflater.inflate(R.layout.dialog_close, null)
        inflatedView.findViewById<TextView>(R.id.title).text =
            resources.getString(R.string.close_dialog_title_text, arguments?.get(TASK_NAME))
        inflatedView.findViewById<TextView>(R.id.message).text =
            resources.getString(R.string.close_dialog_message_text)

        return AlertDialog.Builder(requireContext())
            .setView(inflatedView)
            .setPositiveButton(R.string.close_room_text) { _, _ -> responseRelay.accept(true) }
            .setNegativeButton(R.string.cancel_text) { _, _ -> responseRelay.accept(false) }
            .setCancelable(false)
            .create()
    }

    companion object {
        private const val TASK_NAME = "task_name"

        /**
         * A null task name leaves the key out of the arguments bundle.
         */
        fun newInstance(taskName: String?): CloseDialogFragment {
            return CloseDialogFragment().apply {
                arguments = Bundle().apply {
                    taskName?.let { putString(TASK_NAME, it) }
                }
            }
        }
    }
}
