/*
 * Shows a dialog that can't be cancelled from outside; it previews the image file at the URI
 * argument and lets the user save it with a comment and a survey choice. The save, cancel, comment
 * and survey-radio intents feed SaveDrawPresenter, which sends SaveDrawViewState back through
 * render. installModules binds the URI as the TempPhotoUri string and binds a single
 * SaveDrawRepository for the presenter. Callers subscribe to response(), which emits true when the
 * drawing is saved and false on dismissal.
 */
package com.torvinix.presentation.ui.rooms.detail.drawing

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.textChanges
import com.jakewharton.rxbinding3.widget.checkedChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.SaveDrawRepositoryImpl
import com.torvinix.data.toothpick.qualifier.TempPhotoUri
import com.torvinix.domain.entity.rooms.detail.drawing.SaveDrawViewState
import com.torvinix.domain.repository.SaveDrawRepository
import com.torvinix.domain.repository.SurveyChoice
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.drawing.SaveDrawPresenter
import com.torvinix.presentation.presention.roomReview.drawing.SaveDrawView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_save_draw.view.*
import toothpick.Scope
import toothpick.config.Module

class SaveDrawDialogFragment :
    MviBaseDialogFragment<SaveDrawView, SaveDrawPresenter>(),
    SaveDrawView {

    override val layoutRes: Int
        get() = R.layout.fragment_save_draw

    override fun createPresenter(): SaveDrawPresenter = scope.getInstance(SaveDrawPresenter::class.java)

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                // Arguments are read when the modules are installed, so they must already be set,
                // as newInstance does.
                bind(String::class.java)
                    .withName(TempPhotoUri::class.java)
                    .toInstance(arguments?.getString(URI, ""))

                bind(SaveDrawRepository::class.java)
                    .to(SaveDrawRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    internal val responseRelay = PublishRelay.create<Boolean>()

    /**
     * Set in onCreateDialog; every intent method uses it, so it must be created before they are
     * called.
     */
    internal lateinit var inflatedView: View

    override fun saveIntent() = inflatedView.saveButton.clicks()

    /**
     * Emits false on every dismissal; after a save, the true from render comes first, because
     * dismissAllowingStateLoss is called after it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        responseRelay.accept(false)
    }

    override fun cancelIntent() = inflatedView.cancelButton.clicks()

    fun response(): Observable<Boolean> = responseRelay.hide()

    /**
     * skipInitialValue drops the text present when subscribing; changes while isRender() is true
     * are filtered out.
     */
    override fun commentChangeIntent(): Observable<String> = inflatedView.comment.textChanges()
        .skipInitialValue()
        .filter { !isRender() }
        .map { it.toString() }

    override fun render(state: SaveDrawViewState) = withRender {
        // Cancel is checked before saved; both flags in one state would cancel and then also
        // report true.
        if (state.cancelled) dialog?.cancel()

        if (state.drawSaved) {
            responseRelay.accept(true)
            dismissAllowingStateLoss()
        }

        inflatedView.surveyGroup.visible = state.needChooseSurvey

        // The counter shows the current length against 1024; for example, a 10-character comment
        // passes 10 and 1024 to the format string.
        inflatedView.textCounter.text =
            getString(R.string.comment_hint_text, state.comment.length, 1024)

        // The text is set only when it differs, which keeps the cursor position while the user
        // types.
        inflatedView.comment.setTextIfNotEqual(state.comment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater


        inflatedView = inflater
            .inflate(R.layout.fragment_save_draw, null)

        // The argument is used as a file path; decodeFile yields null for an unreadable file,
        // which leaves the preview empty.
        inflatedView.photo.setImageBitmap(BitmapFactory.decodeFile(arguments?.getString(URI)))

        // setCancelable(false) blocks back-press and outside-touch dismissal, so the dialog closes
        // only through render.
        return AlertDialog
            .Builder(requireContext(), R.style.AddPhotoDialogTheme)
            .setView(inflatedView)
            .setCancelable(false)
            .create()
    }

    override fun changeSurveyChoiceIntent(): Observable<SurveyChoice> =
        inflatedView.surveyTypeRadioGroup.checkedChanges()
            .skipInitialValue()
            .map {
                // Any other checked id maps to IO, including -1 when the group is cleared.
                if (it == R.id.roSurveyRb) {
                    SurveyChoice.RO
                } else {
                    SurveyChoice.IO
                }
            }

    companion object {
        const val URI = "uri"

        /**
         * Falls back to a fixed scope name when parentScope is null, and stores the image path
         * under URI.
         */
        fun newInstance(parentScope: String? = null, uri: String) = SaveDrawDialogFragment().also {
            it.arguments = Bundle().apply {
                putString("parent_scope_name", parentScope ?: "data module scope")
                putString(URI, uri)
            }
        }
    }
}
