/*
 * Presents the endpoint setting screen as an MVI view: the presenter is obtained from `scope`, and
 * each intent method turns widget events into an `Observable` for it to subscribe to. The endpoint
 * text field, the spinner of saved endpoints and the save and cancel buttons feed those streams.
 * `render` applies each `SettingConnectionViewState` back to the same widgets. The spinner's
 * position 0 is a title row, so state indexes are shifted by one on the way in and selections at
 * position 0 are dropped on the way out.
 */
package com.torvinix.presentation.ui.auth.setting

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.RxAdapterView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.torvinix.domain.entity.auth.state.setting.SettingConnectionViewState
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.selectWithoutListen
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.auth.setting.EndpointPresenter
import com.torvinix.presentation.presention.auth.setting.EndpointView
import com.torvinix.presentation.ui.base.MviBaseFragment
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

class EndpointFragment : MviBaseFragment<EndpointView, EndpointPresenter>(), EndpointView {

    /**
     * Created lazily by `render` and cleared in `onPause`, so the spinner gets a fresh adapter
     * after each pause once a non-empty list arrives.
     */
    private var spinnerAdapter: EndpointSpinnerAdapter? = null

    override fun createPresenter(): EndpointPresenter =
        scope.getInstance(EndpointPresenter::class.java)

    override val layoutRes: Int = R.layout.fragment_endpoint

    override fun hasBeenSynchronized(): Observable<Unit> {
        return Observable.just(Unit)
    }

    override fun getListAboveSavedEndpoint(): Observable<Unit> {
        // Emits a single `Unit` to each subscriber and then completes.
        return Observable.just(Unit).take(1)
    }

    override fun getLastEndpoint(): Observable<Unit> {
        return Observable.just(Unit).takeLast(1)
    }

    override fun validationInputEndpoint(): Observable<String> {
        // Skips the text already in the field at subscription, so only user edits reach the
        // presenter, debounced by 300 ms.
        return RxTextView.textChanges(requireView().findViewById<TextInputEditText>(R.id.handInputEndpointField))
            .skipInitialValue()
            .uiDebounce(300, TimeUnit.MILLISECONDS)
            .map { it.toString() }
    }

    override fun initVisibleStartButton(): Observable<Unit> {
        return Observable.just(Unit).take(1)
    }

    override fun selectSavedEndpoint(): Observable<String> {
        return RxAdapterView.itemSelections(requireView().findViewById<Spinner>(R.id.endpointListSpinner))
            .skipInitialValue()
            .filter { it > 0 }
            .map { spinnerAdapter?.selectedItemToEndpoint(it) }
    }

    override fun saveNewEndpoint(): Observable<String> {
        return requireView().findViewById<TextView>(R.id.saveConnectionEndpointView)
            .clicks()
            .filter {
                // Clicks are ignored while the button is disabled; `render` enables it only for a
                // non-empty URL without a path error.
                requireView().findViewById<TextView>(R.id.saveConnectionEndpointView).isEnabled
            }
            .map {
                requireView().findViewById<TextInputEditText>(R.id.handInputEndpointField)
                    .text
                    .toString()
            }
    }

    override fun cancelNextToScreen(): Observable<Unit> {
        return requireView().findViewById<TextView>(R.id.cancelConnectionView).clicks()
    }


    override fun render(viewState: SettingConnectionViewState) {
        if (viewState.editMode) {
            if (viewState.hasBeenSynchronized) requireView().findViewById<TextView>(R.id.descriptionConnectionView).text = getString(R.string.setting_connection_description_body, viewState.currentConnectionUrl)
            else requireView().findViewById<TextView>(R.id.descriptionConnectionView).text = getString(R.string.setting_first_time_connection_description_body)
            // In edit mode the field is set to the state's URL only when it differs from the
            // field's current text.
            val endpointField = requireView().findViewById<TextInputEditText>(R.id.handInputEndpointField)
            if (endpointField.text?.toString() != viewState.currentConnectionUrl) endpointField.setText(viewState.currentConnectionUrl)
            requireView().findViewById<TextView>(R.id.cancelConnectionView).visibility = if (viewState.visibleCancelButton) View.VISIBLE else View.INVISIBLE
        }
        // The adapter is built only once per pause cycle, so later list changes are not applied
        // until `onPause` resets it.
        if (spinnerAdapter == null && viewState.listAboveEndpoint.isNotEmpty()) {
            spinnerAdapter = EndpointSpinnerAdapter(requireContext())
            requireView().findViewById<Spinner>(R.id.endpointListSpinner).adapter = spinnerAdapter
            spinnerAdapter?.replace(viewState.listAboveEndpoint)
        }
        // Shifts the state index past the title row: `selectedIndex` 0 selects spinner position 1,
        // and -1 would select the title.
        requireView().findViewById<Spinner>(R.id.endpointListSpinner).selectWithoutListen(viewState.selectedIndex + 1)

        requireView().findViewById<TextView>(R.id.saveConnectionEndpointView).isEnabled = !viewState.errorServerPath && viewState.currentConnectionUrl.isNotEmpty()
        requireView().findViewById<TextInputLayout>(R.id.handInputEndpointLayout).isErrorEnabled = viewState.errorServerPath
        if (viewState.errorServerPath && viewState.currentConnectionUrl.isNotEmpty() && viewState.currentConnectionUrl != "https://") requireView().findViewById<TextInputLayout>(R.id.handInputEndpointLayout).error = getString(R.string.incorrect_server_path)
        else requireView().findViewById<TextInputLayout>(R.id.handInputEndpointLayout).error = null
    }

    override fun onPause() {
        super.onPause()
        spinnerAdapter = null
    }
}
