/*
 * Hosts the edit panel's save, delete and cancel buttons as an MVI layout whose presenter comes
 * from a Toothpick scope opened under "measure_edit_scope". Clicks become intents through two
 * relays: the save button emits right away, and the delete button emits only after the user
 * confirms a dialog. render() shows the save button when state.needToSave is set and calls the
 * closer callback when state.shouldClose is set. The host assigns closer, so closing is left to
 * it.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.hannesdorfmann.mosby3.mvi.layout.MviFrameLayout
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureSwabOrSamplingViewState
import com.torvinix.domain.interactor.point.ro.EditMeasureInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureSwabOrSamplingPresenter
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureSwabOrSamplingView
import io.reactivex.Observable
import toothpick.Toothpick
import toothpick.config.Module

class EditPanelSwabOrSamplingView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
) : MviFrameLayout<EditMeasureSwabOrSamplingView, EditMeasureSwabOrSamplingPresenter>(context, attributeSet), EditMeasureSwabOrSamplingView {

    /**
     * Exposed only through hide(), so the presenter can subscribe to these relays but cannot push
     * values into them.
     */
    private val deleteAgreementRelay: PublishRelay<Unit> = PublishRelay.create()
    private val saveButtonRelay: PublishRelay<Unit> = PublishRelay.create()

    /**
     * Must name a scope that holds the bindings the presenter and interactor need. The dialog
     * fragment uses the same name as its customFragmentScopeName.
     */
    private var parentScope: String? = "measure_edit_scope"

    var closer: (() -> Unit)? = null

    init {
        inflate(context, R.layout.edit_measure_panel, this)
    }

    override fun deleteAgreement(): Observable<Unit> = deleteAgreementRelay.hide()
    override fun saveIntent(): Observable<Unit> = saveButtonRelay.hide()

    override fun createPresenter(): EditMeasureSwabOrSamplingPresenter {
        val scopeName = parentScope
        // Opens the child scope "edit_panel_scope" under the parent scope. The singletons bound
        // below therefore live in the child scope and can resolve dependencies bound in the
        // parent.
        val currentScope = Toothpick.openScopes(scopeName, "edit_panel_scope")
        currentScope.installModules(
            object : Module() {
                init {
                    bind(EditMeasureSwabOrSamplingPresenter::class.java).singleton()
                    bind(EditMeasureInteractor::class.java).singleton()
                }
            }
        )
        return currentScope.getInstance(EditMeasureSwabOrSamplingPresenter::class.java)
    }

    override fun render(state: EditMeasureSwabOrSamplingViewState) {

        findViewById<TextView>(R.id.saveButton).visible = state.needToSave

        if (state.shouldClose) {
            closer?.invoke()
        }

        // Runs on every render. setOnClickListener replaces the previous listener, so each button
        // keeps exactly one handler.
        setListeners()

    }

    private fun setListeners() {
        findViewById<TextView>(R.id.deleteButton).setOnClickListener {
            // The dialog cannot be cancelled, so the user must choose. Only Confirm emits a delete
            // intent, and Cancel does nothing.
            AlertDialog.Builder(context)
                .setMessage(R.string.areYouSureOperation)
                .setTitle(R.string.confirmOperation)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    deleteAgreementRelay.accept(Unit)
                }
                .setNegativeButton(R.string.cancelDialogButton) { _, _ ->
                    // do nothing
                }
                .setCancelable(false)
                .create()
                .show()
        }

        findViewById<TextView>(R.id.saveButton).setOnClickListener {
            saveButtonRelay.accept(Unit)
        }

        findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            closer?.invoke()
        }
    }
}
