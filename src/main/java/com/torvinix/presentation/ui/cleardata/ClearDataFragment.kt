/*
 * Shows how much storage and how many rooms a user's data takes, and lets the user delete it after
 * typing a confirmation. The presenter is fed by two relays. initLoading fires on every onResume
 * to request a load, and deleteRelay carries the user name and the typed text when the confirm
 * dialog is accepted. render() writes the size and room count to the screen, caches the count for
 * the dialog and navigates back when the state's canGoBack is set.
 */
package com.torvinix.presentation.ui.cleardata

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.cleardata.ClearDataRepositoryImpl
import com.torvinix.data.toothpick.qualifier.UserInitialised
import com.torvinix.domain.entity.cleardata.ClearDataViewState
import com.torvinix.domain.repository.ClearDataRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.toMBytesOrGBytes
import com.torvinix.presentation.presention.auth.cleardata.ClearDataPresenter
import com.torvinix.presentation.presention.auth.cleardata.ClearDataView
import com.torvinix.presentation.ui.base.MviBaseFragment

import io.reactivex.Observable

import toothpick.Scope
import toothpick.config.Module

class ClearDataFragment : MviBaseFragment<ClearDataView, ClearDataPresenter>(),
    ClearDataView {

    override val layoutRes: Int = R.layout.fragment_clear_data

    private val userName by lazy { scope.getInstance(String::class.java, UserInitialised::class.java.name) }

    private val initLoading = PublishRelay.create<Unit>()
    private val deleteRelay = PublishRelay.create<Pair<String, String>>()

    /**
     * Binds ClearDataRepository to ClearDataRepositoryImpl as a singleton within this fragment's
     * scope.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(ClearDataRepository::class.java).to(ClearDataRepositoryImpl::class.java).singleton()
            }
        })
    }

    override fun createPresenter(): ClearDataPresenter = scope.getInstance(ClearDataPresenter::class.java)

    override fun onResume() {
        super.onResume()
        // Emits on each resume, not only the first, so every return to the screen requests a fresh
        // load.
        initLoading.accept(Unit)
    }

    private var roomCount = 0

    /**
     * Built on the first delete click. The title text is filled in at that point, so it shows
     * roomCount as of that moment, and later renders do not change it.
     */
    private val confirmDialog by lazy {
        val confirmView = layoutInflater.inflate(R.layout.dialog_confirm_delete, null)
        val dialog = AlertDialog.Builder(requireContext())
            .setView(confirmView)
            .create()

        confirmView
            .findViewById<AppCompatTextView>(R.id.textViewConfirmTitle)
            .text = getString(
            R.string.clear_data_confirm_text,
            if (roomCount == 0) "000" else roomCount.toString()
        )

        confirmView
            .findViewById<TextView>(R.id.buttonCancel)
            .setOnClickListener {
                dialog.dismiss()
            }

        confirmView
            .findViewById<TextView>(R.id.buttonAccept)
            .setOnClickListener {
                // Sends the user name from the scope, paired with the text typed into the
                // confirmation field, then closes the dialog.
                deleteRelay.accept(userName to confirmView.findViewById<TextInputEditText>(R.id.editTextConfirm).text.toString())
                dialog.dismiss()
            }
        dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.backButton)
            .setOnClickListener {
                requireActivity().onBackPressed()
            }

        requireView().findViewById<TextView>(R.id.deleteButton)
            .setOnClickListener {
                confirmDialog.show()
            }
    }

    override fun deleteClicked(): Observable<Pair<String, String>> = deleteRelay.hide()

    override fun initialLoad(): Observable<Unit> = initLoading.hide()

    override fun render(state: ClearDataViewState) {
        requireView().findViewById<AppCompatTextView>(R.id.textViewSizeValue)
            .text = state.storageSize.toMBytesOrGBytes(resources)

        requireView().findViewById<AppCompatTextView>(R.id.textViewRoomCount)
            .text = state.roomsCount.toString()
        // Cached so the confirm dialog's title can show it.
        roomCount = state.roomsCount

        // When canGoBack is set, this screen is closed through the activity's back handling.
        if (state.canGoBack) {
            requireActivity().onBackPressed()
        }
    }
}
