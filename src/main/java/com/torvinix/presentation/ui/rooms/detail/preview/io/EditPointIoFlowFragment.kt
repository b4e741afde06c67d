/*
 * Runs a tabbed editor for an IO point on an MVI presenter. installModules builds the scope around
 * the point UUID from the fragment arguments, and the presenter and resource repository are
 * resolved from that scope. Save intents come straight from debounced button clicks, tab changes
 * from the tab strip and closing from a relay fed by the cancel button. render adds the IO data
 * tab lazily, sets the save button's visibility and makes cancel ask for confirmation when the
 * point or its card has unsaved changes.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.io

import android.app.AlertDialog
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding3.material.selections
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointFlowViewState
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.roomReview.point.EditIoPointTab
import com.torvinix.presentation.presention.roomReview.point.io.EditPointIoFlowPresenter
import com.torvinix.presentation.presention.roomReview.point.io.EditPointIoFlowView
import com.torvinix.presentation.toothpick.module.EditPointIoModule
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import io.reactivex.Observable
import toothpick.Scope

class EditPointIoFlowFragment : MviBaseFlowFragment<EditPointIoFlowView, EditPointIoFlowPresenter>(),
    EditPointIoFlowView {

    override fun getNavHostId(): Int = R.id.pointIoEditNavHostFragment
    override val layoutRes: Int get() = R.layout.fragment_edit_io_point_flow

    private val closeRelay = PublishRelay.create<Unit>()

    /**
     * Resolved on first use in render, after the scope modules are installed.
     */
    private val resourceRepository: ResourceRepository by lazy {
        scope.getInstance(ResourceRepository::class.java)
    }

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        // A missing argument gives the module an empty UUID string.
        scope.installModules(
            EditPointIoModule(
                scope, arguments?.getString("EditPointScreenIo_point_uuid") ?: ""
            )
        )
    }

    override fun createPresenter(): EditPointIoFlowPresenter =
        scope.getInstance(EditPointIoFlowPresenter::class.java)

    /**
     * Save comes only from button clicks passed through uiDebounce(300); no relay or dialog emits
     * it here.
     */
    override fun savePointIntent(): Observable<Unit> =
        requireView().findViewById<TextView>(R.id.saveButton).clicks().uiDebounce(300)

    override fun closeIntent(): Observable<Unit> = closeRelay.hide()
    /**
     * Position 0 maps to the common-data tab and any other position to the IO data tab.
     */
    override fun tabChangedIntent(): Observable<EditIoPointTab> =
        requireView().findViewById<TabLayout>(R.id.tabs)
            .selections()
            // the first emission is the already selected tab
            .skip(1)
            .map {
                if (it.position == 0) EditIoPointTab.EditCommonDataPointTab else EditIoPointTab.EditIoDataTab
            }

    override fun render(state: EditIoPointFlowViewState) {
        // The tab is added only while position 1 is empty, so later renders with showIoTab true
        // add no duplicate: the first such render adds and selects it, and the next ones skip this
        // block.
        if (state.showIoTab
            && requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1) == null
        ) {
            requireView().findViewById<TabLayout>(R.id.tabs)
                .addTab(requireView().findViewById<TabLayout>(R.id.tabs).newTab().setText(R.string.io_data_string))
            // Selecting the new tab is a real selection, so after the initial skip it can reach
            // tabChangedIntent as the IO data tab.
            requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.select()
        }

        // Visibility comes from the state's own rule, given the repository's type-not-chosen
        // value.
        requireView().findViewById<TextView>(R.id.saveButton)
            .visible = state.saveButtonActive(resourceRepository.getTypeNotChosen())
        // Counts as changed if either the point or its card still needs saving.
        setCancelListener(state.needSavePoint || state.needSaveCard)
    }

    private fun setCancelListener(changed: Boolean) {
        requireView().findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            // Unchanged closes at once; otherwise only yes in the confirmation dialog emits close,
            // and no just dismisses it.
            if (!changed) {
                closeRelay.accept(Unit)
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.areYouSureToClose))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        closeRelay.accept(Unit)
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            }
        }
    }
}
