/*
 * Asks the user to name the tablet before registration. The name is prefilled with the device
 * name, and the dialog shows the system id from the app-wide Toothpick scope. Editing the name
 * clears any error and shows the register button only for non-blank text. A register click runs
 * the name check on the IO scheduler; back on the main thread it either shows an error in the
 * input layout or passes the name to onRegister and dismisses. The cancel button calls onCancel
 * and then cancels the dialog.
 */
package com.torvinix.presentation.ui.auth.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.textChanges
import com.torvinix.data.toothpick.qualifier.SysId
import com.torvinix.domain.entity.registration.TabletUniqNameFail
import com.torvinix.domain.interactor.registration.TabletNameChecker
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import toothpick.Toothpick

class RegistrationDialog: MviBaseDialogFragment<StubView, StubPresenter>() {
    override val layoutRes: Int = R.layout.dialog_registration_fragment

    /**
     * Callbacks are held in fields, not arguments; after recreation the caller sets them again.
     */
    var onRegister: ((String) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    override fun createPresenter(): StubPresenter = StubPresenter()
    /**
     * The checker is resolved lazily, on the first register click.
     */
    private val tabletNameChecker: TabletNameChecker by lazy {
        scope.getInstance(TabletNameChecker::class.java)
    }

    companion object {

        fun newInstance(
            onRegister: (String) -> Unit,
            onCancel: () -> Unit
        ): RegistrationDialog {
            return RegistrationDialog().apply {
                this.onRegister = onRegister
                this.onCancel = onCancel
            }
        }
    }
    /**
     * Assigned in onCreateDialog. Every listener below reads its views through this field.
     */
    lateinit var inflatedView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val sysId = Toothpick
            .openScope("app module scope")
            .getInstance(
                String::class.java,
                SysId::class.java.name
            )

        val inflater = requireActivity().layoutInflater

        inflatedView = inflater.inflate(layoutRes, null)

        inflatedView.findViewById<TextInputEditText>(R.id.tabletName)
            .apply {
                // Build.DEVICE prefills the name, so the register button starts out visible.
                setText(Build.DEVICE)
            }

        // Line breaks are stripped from the system id before it is formatted into
        // tablet_identity_text.
        inflatedView.findViewById<TextView>(R.id.sysId)
            .setText(
                getString(
                    R.string.tablet_identity_text,
                    sysId.replace("\n", "")
                )
            )

        // textChanges emits the current text on subscribe, so the button state is set once right
        // away. isBlank also covers empty text, so a name of only spaces hides the button.
        inflatedView.findViewById<TextInputEditText>(R.id.tabletName)
            .textChanges()
            .subscribe {
                inflatedView.findViewById<TextInputLayout>(R.id.textInputLayout)
                    .isErrorEnabled = false

                inflatedView.findViewById<TextView>(R.id.registerButton)
                    .visible = !(it.isEmpty() || it.isBlank())
            }
            .bind()

        // After uiDebounce(300), switchMapMaybe disposes a check still in flight when a newer
        // click arrives. The inner onErrorComplete keeps a failed check from ending the click
        // stream, so the user can tap again.
        inflatedView.findViewById<TextView>(R.id.registerButton)
            .clicks()
            .uiDebounce(300)
            .switchMapMaybe {
                // The checker's Maybe ends in one of three ways, each handled in doOnEvent: an
                // error shows no_internet, a value means the name is taken, and completion with no
                // value means the name is accepted.
                tabletNameChecker.checkName(
                    inflatedView
                        .findViewById<TextInputEditText>(R.id.tabletName)
                        .text
                        .toString()
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent { fail, err ->
                        //суем ошибку
                        if (err != null) {
                            inflatedView
                                .findViewById<TextInputLayout>(R.id.textInputLayout)
                                .apply {
                                    isErrorEnabled = true
                                    error = getString(R.string.no_internet)
                                }
                        } else {
                            //тс имя не уникально
                            if (fail != null) {
                                inflatedView
                                    .findViewById<TextInputLayout>(R.id.textInputLayout)
                                    .apply {
                                        isErrorEnabled = true
                                        error = getString(
                                            when (fail) {
                                                // As an expression, this when has to cover every
                                                // case of fail's type, so each new failure kind
                                                // needs its own message here.
                                                TabletUniqNameFail -> R.string.non_uniq_tablet_name_text
                                            }
                                        )
                                    }
                            } else {
                                // The name is read from the field again at this point.
                                onRegister
                                    ?.invoke(
                                        inflatedView
                                            .findViewById<TextInputEditText>(R.id.tabletName)
                                            .text
                                            .toString()
                                    )
                                dialog?.dismiss()
                            }
                        }
                    }
                    .onErrorComplete()

            }
            .subscribe()
            .bind()

        inflatedView.findViewById<TextView>(R.id.cancelButton)
            .setOnClickListener {
                // If onCancel is unset, the dialog still closes.
                onCancel?.let {
                    it()
                }
                dialog?.cancel()
            }

        // This fragment flag, the builder's setCancelable and setCanceledOnTouchOutside all turn
        // off cancelling, so only the two buttons close the dialog.
        isCancelable = false

        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.registration)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
            .apply {
                setCanceledOnTouchOutside(false)
            }

    }
}
