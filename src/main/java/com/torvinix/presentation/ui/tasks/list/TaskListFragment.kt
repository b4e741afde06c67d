/*
 * Shows tasks in a four-column grid with a search box and three spinners (type, equipment, status
 * filter). Each control is exposed as an Rx stream to the presenter, which sends back a
 * TaskListViewState; render then refills the spinners and the list. The spinner adapters are
 * created in onAttach and attached in onViewCreated, so render and the intent streams need both to
 * have run. A pressed task is remembered and emitted once through a relay on the next onResume.
 */
package com.torvinix.presentation.ui.tasks.list

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.widget.RxAdapterView
import com.jakewharton.rxbinding2.widget.RxSearchView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.issues.IssueProvider
import com.torvinix.data.service.tasks.TaskListService
import com.torvinix.data.system.ResourceManager
import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.entity.tasks.list.TaskFilter
import com.torvinix.domain.entity.tasks.list.TaskListElement
import com.torvinix.domain.entity.tasks.list.TaskListViewState
import com.torvinix.domain.repository.TaskListRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.tasks.list.TaskListPresenter
import com.torvinix.presentation.presention.tasks.list.TaskListView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.common.CardRecyclerDecoration
import com.torvinix.presentation.utils.EquipmentTypeWrapper
import com.torvinix.presentation.utils.GlobalFilterTypeWrapper
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.pressedItems
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.fragment_tasks_list.*
import toothpick.Scope
import toothpick.config.Module

class TaskListFragment : MviBaseFragment<TaskListView, TaskListPresenter>(),
    TaskListView {

    /**
     * Has one item delegate; its actions stream feeds taskChosen, and setTasks swaps its data.
     */
    private var adapter: CompositeDelegateAdapter<TaskListElement> = CompositeDelegateAdapter.Companion.Builder<TaskListElement>()
        .add(TaskListItemAdapter())
        .build()
    /**
     * Resolved from the scope on every access rather than cached.
     */
    private val resourceManager get() = scope.getInstance(ResourceManager::class.java)

    private lateinit var typeAdapter: SpinnerAdapter
    private lateinit var equipmentAdapter: SpinnerAdapter
    private lateinit var filterAdapter: SpinnerAdapter
    /**
     * Set by taskChosen and cleared in onResume after being emitted, so each press gives at most
     * one reload.
     */
    private var lastClickedTask: TaskListElement? = null
    /**
     * A PublishRelay keeps no value for late subscribers and never terminates, so only subscribers
     * present at onResume see the task.
     */
    private val lastClickedTaskRelay: PublishRelay<TaskListElement> = PublishRelay.create()

    override val layoutRes = R.layout.fragment_tasks_list

    /**
     * Within this fragment's scope the repository resolves to a single TaskListService, and
     * IssueProvider to a single instance of itself.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(TaskListRepository::class.java).to(TaskListService::class.java).singleton()
                bind(IssueProvider::class.java).singleton()
            }
        })
    }

    /**
     * Taken from the same scope so it receives the bindings installed above.
     */
    override fun createPresenter() = scope.getInstance(TaskListPresenter::class.java)

    /**
     * The order here fixes the spinner positions; ALL sits at position 0.
     */
    private fun getFilters(): ArrayList<TaskFilter> =
        arrayOf(
            TaskFilter(resources.getString(R.string.showAllTask), type = TaskFilter.FilterType.ALL),
            TaskFilter(resources.getString(R.string.completed), type = TaskFilter.FilterType.COMPLETED),
            TaskFilter(resources.getString(R.string.notCompleted), type = TaskFilter.FilterType.NOT_COMPLETED),
            TaskFilter(resources.getString(R.string.inWork), type = TaskFilter.FilterType.IN_WORK),
            TaskFilter(resources.getString(R.string.delays), type = TaskFilter.FilterType.DELAYS),
            TaskFilter(resources.getString(R.string.otherExecutors), type = TaskFilter.FilterType.ANOTHER_WORKER)
        ).toCollection(arrayListOf())

    /**
     * Adapters are rebuilt on every attach, so they always hold the current context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        typeAdapter = SpinnerAdapter(requireContext(), detailed = true)
        equipmentAdapter = SpinnerAdapter(requireContext(), detailed = true)
        filterAdapter = SpinnerAdapter(requireContext(), detailed = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSpinners()
        setupRecycler()
    }

    /**
     * skipInitialValue drops the query present at subscription, and startWith("") supplies an
     * empty query at once instead. Typing "pump" quickly produces a single "pump" about one second
     * after the last keystroke.
     */
    override fun searchTask() =
        RxSearchView.queryTextChanges(tasksListSearchView)
            .skipInitialValue()
            .uiDebounce(1000, TimeUnit.MILLISECONDS)
            .map { it.toString() }
            .startWith("")

    /**
     * Negative positions, emitted when nothing is selected, are dropped before the cast.
     */
    override fun typeChosen() =
        RxAdapterView.itemSelections(spinnerSurveyType)
            .skipInitialValue()
            .filter { pos -> pos >= 0 }
            .map { spinnerSurveyType.selectedItem as GlobalFilterTypeWrapper }

    override fun equipmentChosen() =
        RxAdapterView.itemSelections(spinnerFilterEquipmentList)
            .skipInitialValue().filter { it >= 0 }
            .map { position ->
                val selectedItem = spinnerFilterEquipmentList.selectedItem
                // Wrappers, including the leading placeholder from setEquipments, become a plain
                // EquipmentType with only name and uuid; any other item is cast as it is.
                when (selectedItem) {
                    is EquipmentTypeWrapper -> EquipmentType(
                        name = selectedItem.name,
                        uuid = selectedItem.uuid
                    )
                    else -> selectedItem
                } as EquipmentType
            }

    override fun taskChosen(): Observable<TaskListElement> =
            adapter.actions
                    .pressedItems<TaskListElement>()
                    .map {
                        // Recorded inside map, so it is only saved while the presenter is
                        // subscribed.
                        lastClickedTask = it
                        it
                    }

    /**
     * Unlike the other spinners, the initial value is kept, so the current selection is emitted on
     * subscription unless it is negative.
     */
    override fun filterTasks() =
        RxAdapterView.itemSelections(spinnerFilterTasksList)
            .filter { it >= 0 }
            .map { spinnerFilterTasksList.selectedItem as TaskFilter }
            .map { it.type }

    override fun render(viewState: TaskListViewState) {
        val viewFilterTypes = viewState.types.toList().map { GlobalFilterTypeWrapper(it, resourceManager) }
        // With no chosen type, renderTypes leaves the type spinner as it was.
        val selectedViewFilterType = viewState.chosenType?.let { GlobalFilterTypeWrapper(it, resourceManager) }
        renderTypes(viewFilterTypes, selectedViewFilterType)

        setEquipments(viewState.equipments.toList())

        setTasks(viewState.tasks)
    }

    private fun setupRecycler() {
        with(tasksListRecycler) {
            // Fixed column count, independent of screen width.
            val columnsNumber = 4
            layoutManager =
                    GridLayoutManager(requireContext(),
                            columnsNumber
                    )
        }

        tasksListRecycler.adapter = adapter
        // The spacing comes from the marginExtraLarge dimension.
        tasksListRecycler.addItemDecoration(CardRecyclerDecoration(resources.getDimensionPixelSize(R.dimen.marginExtraLarge)))
    }

    private fun setTasks(tasks: List<TaskListElement>) {
        // An empty list hides the grid and shows the not-found view.
        changeVisibilityMode(tasks.isNotEmpty())
        adapter.replaceData(tasks)
    }

    private fun renderTypes(types: List<GlobalFilterTypeWrapper>, selectedType: GlobalFilterTypeWrapper?) {
        // Types are replaced and a selection is made only when a chosen type exists.
        if (selectedType != null) {
            typeAdapter.replace(types)
            spinnerSurveyType.setSelection(typeAdapter.getPosition(selectedType))
        }
    }

    /**
     * The placeholder keeps position 0, so the list has one entry more than the state; three
     * equipments give four items.
     */
    private fun setEquipments(equipments: List<EquipmentType>) = with(equipmentAdapter) {
        // add empty item
        val changedEquipments = listOf(
            EquipmentTypeWrapper("", R.string.equipment_empty, resourceManager)
        ) + equipments
        equipmentAdapter.replace(changedEquipments)
    }

    private fun changeVisibilityMode(showRecycler: Boolean) {
        tasksListRecycler.visible = showRecycler
        notFoundTasks.visible = !showRecycler

        val appBarLayoutParams = (collapsingToolbarTasksList.layoutParams as AppBarLayout.LayoutParams)
        // With tasks present, the collapsing toolbar scrolls away and snaps back on reverse
        // scroll.
        if (showRecycler) {
            appBarLayoutParams.scrollFlags = (
                            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                            or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                    )
            } else {
            // Without SCROLL, the toolbar stays in place while the not-found view is shown.
            appBarLayoutParams.scrollFlags = (
                            AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                    )
        }
    }

    private fun setupSpinners() {
        spinnerSurveyType.adapter = typeAdapter
        spinnerFilterEquipmentList.adapter = equipmentAdapter
        spinnerFilterTasksList.adapter = filterAdapter

        // Only the status filter is filled here; the type and equipment spinners are filled by
        // render.
        filterAdapter.replace(getFilters())
    }

    override fun reloadTaskProgress(): Observable<TaskListElement> {
        // hide() stops callers from pushing values into the relay.
        return lastClickedTaskRelay.hide()
    }

    override fun onResume() {
        super.onResume()
        // Emitted and cleared on resume, so a task pressed before leaving the screen is reported
        // once when the user comes back.
        lastClickedTask?.let {
            lastClickedTaskRelay.accept(it)
            lastClickedTask = null
        }
    }
}
