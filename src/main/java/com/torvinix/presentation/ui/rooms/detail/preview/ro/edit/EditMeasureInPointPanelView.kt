/*
 * Acts as the delete and cancel panel inside the measure edit dialog and is its own MVI view with
 * a separate presenter. That presenter comes from an "edit_panel_scope" opened under
 * "measure_edit_scope", so it can use the dialog's bindings. Delete asks for confirmation and then
 * emits on the deleteAgreement stream. Closing always goes through the closer callback that the
 * host sets.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro.edit

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.hannesdorfmann.mosby3.mvi.layout.MviFrameLayout
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointViewState
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureInPointPanelPresenter
import com.torvinix.domain.interactor.point.ro.EditMeasureInteractor
import io.reactivex.Observable
import kotlinx.android.synthetic.main.edit_measure_in_point_panel.view.*
import toothpick.Toothpick
import toothpick.config.Module

class EditMeasureInPointPanelView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null) : MviFrameLayout<com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureInPointPanelView, EditMeasureInPointPanelPresenter>(context, attributeSet), com.torvinix.presentation.presention.roomReview.point.ro.edit.EditMeasureInPointPanelView {

    /**
     * This stays null until the host assigns it; until then, a close request does nothing.
     */
    var closer: (() -> Unit)? = null

    /**
     * This must match the dialog fragment's scope name, or openScopes would create an unrelated
     * parent scope.
     */
    private var parentScope: String = "measure_edit_scope"

    /**
     * A relay emits only to current subscribers and never terminates, so repeated confirmations
     * each arrive as a new Unit.
     */
    private val deleteAgreementRelay: PublishRelay<Unit> = PublishRelay.create()

    init {
        View.inflate(context, R.layout.edit_measure_in_point_panel, this)
    }

    /**
     * hide keeps subscribers from casting the stream back to the relay and pushing values.
     */
    override fun deleteAgreement(): Observable<Unit> = deleteAgreementRelay.hide()

    override fun createPresenter(): EditMeasureInPointPanelPresenter {
        // openScopes opens the child scope under the parent; the presenter and interactor become
        // singletons of the child scope only.
        return Toothpick.openScopes(parentScope, "edit_panel_scope")
                .apply {
                    installModules(object : Module() {
                        init {
                            bind(EditMeasureInPointPanelPresenter::class.java).singleton()
                            bind(EditMeasureInteractor::class.java).singleton()
                        }
                    })
                }
                .getInstance(EditMeasureInPointPanelPresenter::class.java)
    }

    /**
     * Listeners are reattached on every render, so the buttons do nothing until the first state
     * arrives.
     */
    override fun render(state: EditMeasureInPointViewState) {
        if (state.shouldClose) closer?.invoke()

        setListeners()
    }

    private fun setListeners() {
        deleteButton.setOnClickListener {
            // Only the positive button emits; the negative button and the non-cancelable setting
            // leave the delete unconfirmed.
            AlertDialog.Builder(context)
                    .setMessage(R.string.areYouSureOperation)
                    .setTitle(R.string.confirmOperation)
                    .setPositiveButton(R.string.confirm) { _, _ ->
                        deleteAgreementRelay.accept(Unit)
                    }
                    .setNegativeButton(R.string.cancelDialogButton) { _, _ -> }
                    .setCancelable(false)
                    .create()
                    .show()
        }

        cancelButton.setOnClickListener { closer?.invoke() }
    }

}
