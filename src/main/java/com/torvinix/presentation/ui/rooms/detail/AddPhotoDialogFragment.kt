/*
 * A dialog that shows a photo decoded from a file path and lets the user pick a survey type, write
 * a comment, then save or cancel. User actions go to the presenter as intent observables. The
 * presenter answers with AddPhotoViewState values passed to render. Callers learn the outcome
 * through response(): render emits true when the state reports a saved photo, and every dismissal
 * emits false. The intent methods read inflatedView, so they must run after onCreateDialog.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.jakewharton.rxbinding2.widget.textChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.photo.AddPhotoRepositoryImpl
import com.torvinix.data.toothpick.qualifier.TempPhotoUri
import com.torvinix.domain.entity.rooms.detail.photo.AddPhotoViewState
import com.torvinix.domain.repository.AddPhotoRepository
import com.torvinix.domain.repository.SurveyChoice
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.rooms.AddPhotoPresenter
import com.torvinix.presentation.presention.rooms.AddPhotoView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_add_photo.view.*
import toothpick.Scope
import toothpick.config.Module

class AddPhotoDialogFragment : MviBaseDialogFragment<AddPhotoView, AddPhotoPresenter>(), AddPhotoView {
    private lateinit var inflatedView: View
    /**
     * PublishRelay does not replay, so a caller must subscribe to response() before the dialog
     * saves or is dismissed, or it misses the result.
     */
    private val responseRelay: PublishRelay<Boolean> = PublishRelay.create()

    /**
     * skipInitialValue drops the checked id emitted on subscription, so only real user choices
     * reach the presenter; any id other than roSurveyRb, including none checked, maps to IO.
     */
    override fun changeSurveyChoiceIntent(): Observable<SurveyChoice> = inflatedView.surveyTypeRadioGroup.checkedChanges()
            .skipInitialValue()
            .map { if (it == R.id.roSurveyRb) SurveyChoice.RO else SurveyChoice.IO }

    override val layoutRes: Int = R.layout.fragment_add_photo

    override fun createPresenter(): AddPhotoPresenter = scope.getInstance(AddPhotoPresenter::class.java)

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                // Exposes the path from the arguments to the injection graph under the
                // TempPhotoUri name; this uses the arguments set by newInstance.
                bind(String::class.java).withName(TempPhotoUri::class.java).toInstance(arguments?.getString(URI, ""))
                // Scoped singleton, so everything resolved from this dialog's scope shares one
                // repository instance.
                bind(AddPhotoRepository::class.java).to(AddPhotoRepositoryImpl::class.java).singleton()
            }
        })
    }

    override fun saveIntent(): Observable<Unit> = inflatedView.saveButton.clicks()


    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        responseRelay.accept(false)
    }

    override fun cancelIntent(): Observable<Unit> = inflatedView.cancelButton.clicks()

    fun response(): Observable<Boolean> = responseRelay.hide()

    override fun commentChangeIntent(): Observable<String> = inflatedView.comment.textChanges()
            .skipInitialValue()
            .filter { isRender().not() }
            .map { it.toString() }

    override fun render(state: AddPhotoViewState) {
        withRender {
            // Cancelling here is the only cancel path, because the dialog is built non-cancelable.
            if (state.cancelled) dialog?.cancel()
            if (state.photoSaved) {
                responseRelay.accept(true)
                dismissAllowingStateLoss()
            }
            inflatedView.surveyGroup.visible = state.needChooseSurvey
            // The counter shows the current length against a fixed limit, for example a
            // 5-character comment gives the format arguments 5 and 1024.
            inflatedView.textCounter.text = getString(R.string.comment_hint_text, state.comment.length, 1024)
            inflatedView.comment.setTextIfNotEqual(state.comment)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater;
        inflatedView = inflater.inflate(R.layout.fragment_add_photo, null)
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves the
        // image view empty.
        inflatedView.photo.setImageBitmap(BitmapFactory.decodeFile(arguments?.getString(URI)))
        return AlertDialog.Builder(requireContext(), R.style.AddPhotoDialogTheme)
                .setView(inflatedView)
                .setCancelable(false)
                .create()
    }

    companion object {
        const val URI = "uri"
        fun newInstance(parentScope: String? = null, uri: String) = AddPhotoDialogFragment()
                .apply { arguments = Bundle().apply { putString("parent_scope_name", parentScope ?: "data module scope"); putString(URI, uri) } }
    }
}
