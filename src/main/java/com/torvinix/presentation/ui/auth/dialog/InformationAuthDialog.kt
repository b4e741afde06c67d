/*
 * Shows an informational alert built from the dialog_information_auth layout with a single resume
 * button. The stub presenter only satisfies the MVI base class and carries no state or intents.
 */
package com.torvinix.presentation.ui.auth.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import com.hannesdorfmann.mosby3.mvi.MviDialogFragment
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView

class InformationAuthDialog : MviDialogFragment<StubView, StubPresenter>(),
    StubView {

    override fun createPresenter() = StubPresenter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_information_auth, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The positive button has no listener, so tapping it only closes the dialog through
        // AlertDialog's default handling.
        return AlertDialog.Builder(requireContext())
            .setView(R.layout.dialog_information_auth)
            .setPositiveButton(getString(R.string.resume), null)
            .create()
    }
}
