/*
 * Shows a room's issues in a list with three filter spinners, as an MVI view whose presenter is
 * resolved from the fragment's scope. The presenter pushes IssueListViewState into render, which
 * refills the list and the equipment spinner and switches which status spinner is visible. User
 * input flows back as observables: spinner selections, delete and return actions from the item
 * adapter, and issueRelay for the chosen issue. The spinner and list adapters are built in
 * onAttach and only attached to views in onViewCreated, so that order must hold. Selection,
 * execution and edit state live in fields that the item adapter reads through lambdas.
 */
package com.torvinix.presentation.ui.rooms.detail.issue.list

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding3.widget.itemSelections
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.issues.IssueListRepositoryImpl
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.rooms.detail.issue.Issue
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueFilter
import com.torvinix.domain.entity.rooms.detail.issue.list.IssueListViewState
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.repository.issues.IssueListRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.rooms.description.issue.list.IssueListPresenter
import com.torvinix.presentation.presention.rooms.description.issue.list.IssueListView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.EquipmentTypeWrapper
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.pressedItems
import com.torvinix.presentation.utils.delegate.deletedItems
import com.torvinix.presentation.utils.delegate.returnedItems
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_list_issue.view.*
import toothpick.Scope
import toothpick.config.Module

class IssueListFragment :
    MviBaseFragment<IssueListView, IssueListPresenter>(),
    IssueListView {

    /**
     * Resolved from the scope on every access instead of being cached in a field.
     */
    private val resourceManager: ResourceManager
        get() = scope.getInstance(ResourceManager::class.java)

    override val layoutRes = R.layout.fragment_list_issue

    private lateinit var filtersAdapter: SpinnerAdapter
    private lateinit var filtersPREOAdapter: SpinnerAdapter
    private lateinit var equipmentAdapter: SpinnerAdapter
    /**
     * These three fields are read by the item adapter through lambdas at bind time, so render only
     * needs to update them.
     */
    private var executingIssueId = ""
    private var selectedId = ""
    private var editMode = false

    override fun createPresenter() =
        scope.getInstance(IssueListPresenter::class.java)

    /**
     * Binds the repository interface to its implementation as a singleton within this fragment's
     * scope, so every lookup in this scope gets the same instance.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(IssueListRepository::class.java)
                    .to(IssueListRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    /**
     * hide() exposes the relay as a plain Observable, so subscribers cannot push values into it.
     */
    override fun issueChosen(): Observable<Issue> = issueRelay.hide()

    override fun deleteIssueIntent(): Observable<String> {
        return adapter.actions.deletedItems()
            .map { it.uuid }
    }
    override fun issueReturnIntent(): Observable<String> {
        return adapter.actions.returnedItems()
            .map { it.uuid }
    }

    /**
     * For example, preoTaskExecuting = true shows preoSpinner and hides issueStatusSpinner; false
     * does the reverse.
     */
    override fun render(state: IssueListViewState) {
        editMode = state.canDeleteTasks
        setIssues(state)
        setEquipments(state.equipments.toList())
        if (state.scrollToIssueId.isNotEmpty()) { scrollTo(state.scrollToIssueId) }
        if (state.preoTaskExecuting) {
            requireView().preoSpinner.visible = true
            requireView().issueStatusSpinner.visible = false
        } else {
            requireView().preoSpinner.visible = false
            requireView().issueStatusSpinner.visible = true
        }
    }

    /**
     * Scrolls to the issue with the given uuid, then emits the currently selected issue again, not
     * necessarily the one scrolled to.
     */
    private fun scrollTo(issueId: String) {
        val pos = adapter.getItemPosition { it.uuid == issueId }
        requireView().issueRecyclerView.scrollToPosition(pos)
        issueRelay.accept(adapter.getItemOrNull { it.uuid == selectedId } ?: Issue.notSelected())
    }

    private fun setIssues(state: IssueListViewState) {
        setVisibilityMode(state.issues.isEmpty())
        // Adapter positions follow name order, and scrollTo looks up positions in this sorted
        // list.
        adapter.replaceData(state.issues.sortedBy { it.name })
        executingIssueId = state.issueInExecutionId
        selectedId = state.selectedIssue
        // If no listed issue has selectedId, Issue.notSelected() is emitted instead, so
        // subscribers always receive a value after each render.
        issueRelay.accept(adapter.getItemOrNull { it.uuid == selectedId } ?: Issue.notSelected())
    }

    private fun setVisibilityMode(listEmpty: Boolean) {
        requireView().issueRecyclerView.visible = !listEmpty
    }

    /**
     * The adapters used here were created in onAttach; the spinner adapters are filled before
     * setupAdapters attaches them to their views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        subscribeAdapter()
        setFilters()
        setPreoFilters()
        setupAdapters()
    }

    private fun setFilters() {
        filtersAdapter.replace(getFiltersList())
    }

    private fun setPreoFilters() {
        filtersPREOAdapter.replace(getPreoFiltersList())
    }

    private fun setEquipments(equipments: List<EquipmentType>) {
        // First entry stands for "no equipment selected"
        val changedEquipments =
            listOf(
                EquipmentTypeWrapper(
                    "",
                    R.string.equipment_empty,
                    resourceManager
                )
            ) + equipments

        equipmentAdapter.replace(changedEquipments)
    }

    /**
     * List order sets spinner positions: ALL sits at position 0, then IN_WORK, NOT_COMPLETED and
     * COMPLETED.
     */
    private fun getFiltersList(): List<IssueFilter> {
        return ArrayList<IssueFilter>().apply {
            add(IssueFilter(getString(R.string.issueFilterAll), IssueFilter.FilterType.ALL))
            add(IssueFilter(getString(R.string.issueFilterInWork), IssueFilter.FilterType.IN_WORK))
            add(
                IssueFilter(
                    getString(R.string.issueFilterNotCompleted),
                    IssueFilter.FilterType.NOT_COMPLETED
                )
            )
            add(
                IssueFilter(
                    getString(R.string.issueFilterCompleted),
                    IssueFilter.FilterType.COMPLETED
                )
            )
        }
    }

    /**
     * Used by preoSpinner, which render shows instead of the status spinner while
     * preoTaskExecuting is true.
     */
    private fun getPreoFiltersList(): List<IssueFilter> {
        return ArrayList<IssueFilter>().apply {
            add(IssueFilter(getString(R.string.issueFilterAll), IssueFilter.FilterType.ALL))
            add(
                IssueFilter(
                    getString(R.string.ro_issue_list_text),
                    IssueFilter.FilterType.RO
                )
            )
            add(
                IssueFilter(
                    getString(R.string.io_issue_list_text),
                    IssueFilter.FilterType.IO
                )
            )
        }
    }

    /**
     * Negative positions, which itemSelections emits when nothing is selected, are dropped. The
     * item is read back from the spinner and cast, which relies on filtersAdapter holding only
     * IssueFilter entries.
     */
    override fun filterChanged(): Observable<IssueFilter.FilterType> {
        return requireView().issueStatusSpinner.itemSelections()
            .filter { it >= 0 }
            .map {
                requireView().issueStatusSpinner.selectedItem as IssueFilter
            }
            .map { filter ->
                filter.type
            }
    }
    override fun filterPREOChanged(): Observable<IssueFilter.FilterType> {
        return requireView().preoSpinner.itemSelections()
            .filter { it >= 0 }
            .map {
                requireView().preoSpinner.selectedItem as IssueFilter
            }
            .map { filter ->
                filter.type
            }
    }

    /**
     * Converts the selection to an EquipmentType whether the entry is the wrapper added in
     * setEquipments or an item from the state.
     */
    override fun equipmentChosen(): Observable<EquipmentType> {
        return requireView().spinnerFilterEquipmentList.itemSelections()
            .filter { it >= 0 }
            .map {
                when (val selectedItem = requireView().spinnerFilterEquipmentList.selectedItem) {
                    is EquipmentTypeWrapper -> {
                        // The wrapper's name and uuid become a plain EquipmentType, so the
                        // presenter receives only one type.
                        EquipmentType(selectedItem.name, selectedItem.uuid)
                    }
                    else -> {
                        selectedItem as EquipmentType
                    }
                }
            }
    }

    /**
     * All adapters are created here, before any view exists. requireContext() works because
     * super.onAttach has already run.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        filtersAdapter = IssueFilterSpinnerAdapter(requireContext())
        filtersPREOAdapter = IssueFilterSpinnerAdapter(requireContext())
        equipmentAdapter = SpinnerAdapter(requireContext(), isDropDownEnabled = true)
        // The lambdas capture the fragment, not the field values, so later changes to
        // executingIssueId, selectedId and editMode reach the items when they are rebound.
        adapter = CompositeDelegateAdapter.Companion.Builder<Issue>()
            .add(IssueListItemAdapter({ executingIssueId }, { selectedId }, { editMode }))
            .build()
    }

    /**
     * A PublishRelay keeps no value: only subscribers present at the time receive an emission.
     * Taps, setIssues and scrollTo all feed it.
     */
    private val issueRelay: PublishRelay<Issue> = PublishRelay.create()

    private fun subscribeAdapter() {
        // bind() hands the subscription to the base fragment, which owns it from then on.
        bind(
            adapter.actions.pressedItems().subscribe {
                issueRelay.accept(it)
            }
        )
    }

    /**
     * Assigned in onAttach; the intent methods and subscribeAdapter depend on that having
     * happened.
     */
    private lateinit var adapter: CompositeDelegateAdapter<Issue>

    /**
     * Attaching the adapters to the views here is the last step of onViewCreated, after they were
     * filled.
     */
    private fun setupAdapters() {
        requireView().issueRecyclerView.layoutManager = LinearLayoutManager(requireContext())

        requireView().issueRecyclerView.adapter = adapter
        requireView().spinnerFilterEquipmentList.adapter = equipmentAdapter
        requireView().issueStatusSpinner.adapter = filtersAdapter
        requireView().preoSpinner.adapter = filtersPREOAdapter
    }
}
