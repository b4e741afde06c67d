/*
 * Shows an alert that cannot be cancelled, telling the user the local license has expired, with
 * the expiry date read from the app-wide Toothpick scope. The caller passes an action through
 * newInstance. The layout's cancel view runs that action and then dismisses the dialog, which is
 * the only way to close it.
 */
package com.torvinix.presentation.ui.auth.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.hannesdorfmann.mosby3.mvi.MviDialogFragment
import com.torvinix.data.toothpick.qualifier.LicenseDateStr
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView

import toothpick.Toothpick

class LicenseExpiredDialog : MviDialogFragment<StubView, StubPresenter>(),
    StubView {

    companion object {
         /**
          * The action goes into a field rather than into arguments, so a fragment the system
          * recreates keeps the no-op default.
          */
         fun newInstance(onClickAction: () -> Unit): LicenseExpiredDialog {
            val dialog = LicenseExpiredDialog()
            dialog.click = onClickAction

            return dialog
        }
    }

    private var click: () -> Unit = {}

    private lateinit var inflatedView: View

    override fun createPresenter() = StubPresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.dialog_license_expired,
            container,
            false
        )

        isCancelable = false

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The date is looked up by String type and the LicenseDateStr qualifier name, then
        // substituted into local_license_expires.
        val licenseDateStr: String = Toothpick.openScope("app module scope")
            .getInstance(
                String::class.java,
                LicenseDateStr::class.java.name
            )

        val inflater = requireActivity().layoutInflater

        inflatedView = inflater.inflate(R.layout.dialog_license_expired, null)
        // The builder adds no buttons, and this flag blocks back press and outside touches, so the
        // cancel view is the only way out.
        isCancelable = false

        inflatedView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            // The caller's action runs first, then the dialog closes.
            click.invoke()
            dismiss()
        }

        inflatedView.findViewById<TextView>(R.id.licenseError)
            .text = getString(R.string.local_license_expires, licenseDateStr)

        return AlertDialog.Builder(requireContext())
            .setView(inflatedView)
            .create()
    }
}
