/*
 * Shows a dialog with a title, a version line and a build number, all taken from a fixed dotted
 * version string, plus a single close button. The string is split on dots and each part is picked
 * by index, with a fallback when a part is missing.
 */
package com.torvinix.presentation.ui.root

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torvinix.presentation.R

/**
 * Shown for any version part that the split string does not contain.
 */
private const val DEFAULT_VERSION = "0"

private const val SEPARATOR_CHAR = "."

/**
 * Indexes into the split version parts: 0 is major, 1 is minor, 2 is the code.
 */
private const val MAJOR_VERSION = 0

private const val MINOR_VERSION = 1

private const val VERSION_CODE = 2

class VersionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogView: View = requireActivity().layoutInflater.inflate(R.layout.dialog_version_add, null)
        dialogView.findViewById<TextView>(R.id.idLogoTitleTv).text = getString(R.string.copy_neolant)
        // "1.0.6327" splits into ["1", "0", "6327"], so all three indexes exist and none falls
        // back to DEFAULT_VERSION.
        val versionList = "1.0.6327".split(SEPARATOR_CHAR)
        dialogView.findViewById<TextView>(R.id.versionNameTv).text = getString(
            R.string.version,
            if (MAJOR_VERSION <= versionList.lastIndex) versionList[MAJOR_VERSION] else DEFAULT_VERSION,
            if (MINOR_VERSION <= versionList.lastIndex) versionList[MINOR_VERSION] else DEFAULT_VERSION,
            if (VERSION_CODE <= versionList.lastIndex) versionList[VERSION_CODE] else DEFAULT_VERSION
        )
        // last() is the final part, here "6327", the same value as the version code. A string with
        // no dots would put the whole string here.
        dialogView.findViewById<TextView>(R.id.hashCodeTv).text = versionList.last()

        // A null listener on the positive button still dismisses the dialog when it is pressed, so
        // no extra close handling is needed.
        val dialogBuilder = AlertDialog.Builder(requireContext(),R.style.EditMeasureTheme)
            .setView(dialogView)
            .setPositiveButton(getString(R.string.close_text), null)
        return dialogBuilder.create()
    }
}
