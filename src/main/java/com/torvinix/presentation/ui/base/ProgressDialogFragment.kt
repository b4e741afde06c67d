/*
 * A non-cancelable dialog whose whole content is an indeterminate ProgressBar built in code, shown
 * on a transparent window.
 */
package com.torvinix.presentation.ui.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Blocking progress indicator that AppActivity shows and dismisses by tag while a presenter
 * reports progress through SystemMessage.
 */
class ProgressDialogFragment : AppCompatDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Only the code that showed it may close it; back and outside taps do nothing.
        isCancelable = false
        // Indeterminate, because a SystemMessage progress message only says on or off and carries
        // no amount.
        return ProgressBar(requireContext()).apply { isIndeterminate = true }
    }

    override fun onStart() {
        super.onStart()
        // Just the spinner over the screen, without the dialog's frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
