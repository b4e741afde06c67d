/*
 * Home screen showing task statistics counters and a grid of recent tasks, each followed by its
 * rooms. The composite adapter is built in onAttach and wired into a three-span grid in
 * onViewCreated. Each onResume fires initialLoad. The presenter, resolved from a Toothpick scope
 * where HomeRepository is bound to HomeRepositoryImpl, answers through render. render pushes its
 * loading flag back out through showLoadingIntent, then refreshes the counters, hint, list and
 * empty-state groups. Room taps reach the presenter through roomClicked.
 */
package com.torvinix.presentation.ui.home

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.home.HomeRepositoryImpl
import com.torvinix.domain.entity.home.HomeViewState
import com.torvinix.domain.entity.home.LatestTasksItem
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.repository.HomeRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.home.HomePresenter
import com.torvinix.presentation.presention.home.HomeView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.common.CardRecyclerDecoration
import com.torvinix.presentation.ui.rooms.list.RoomsListItemAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.pressedItems
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_home.*
import toothpick.Scope
import toothpick.config.Module

class HomeFragment : MviBaseFragment<HomeView, HomePresenter>(), HomeView {

    /**
     * Assigned in onAttach. setup, roomClicked and render all read it, and reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var adapter: CompositeDelegateAdapter<LatestTasksItem>

    /**
     * PublishRelay does not replay, so any value accepted before the presenter subscribes is lost.
     */
    private val initLoading: PublishRelay<Unit> = PublishRelay.create()
    private val loadingIntent: PublishRelay<Boolean> = PublishRelay.create()

    override val layoutRes: Int = R.layout.fragment_home

    override fun createPresenter(): HomePresenter {
        // Resolved from the fragment's Toothpick scope, where installModules supplies the
        // HomeRepository binding.
        return scope.getInstance(HomePresenter::class.java)
    }

    override fun installModules(scope: Scope) {
        scope.installModules(
            object : Module() {
                init {

                    // singleton() makes every injection within this scope share one
                    // HomeRepositoryImpl.
                    bind(HomeRepository::class.java)
                        .to(HomeRepositoryImpl::class.java)
                        .singleton()
                }
            }
        )
    }

    /**
     * hide() exposes only an Observable, so the presenter can listen but cannot push into the
     * relay.
     */
    override fun initialLoad(): Observable<Unit> = initLoading.hide()

    override fun showLoadingIntent(): Observable<Boolean> = loadingIntent.hide()

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the screen requests the data again.
        initLoading.accept(Unit)
    }

    /**
     * Taps on LatestTask title rows are dropped by ofType. Only room elements reach the presenter.
     */
    override fun roomClicked(): Observable<RoomListElement> = adapter.actions.pressedItems()
        .ofType(RoomListElement::class.java)


    override fun render(state: HomeViewState) {

        // True while either load is running. For example, loadingStatistics=false and
        // loadingList=true sends true.
        loadingIntent.accept(state.loadingStatistics || state.loadingList)

        setCounters(state)
        setList(state)
    }

    private fun setCounters(state: HomeViewState) {
        tasksTotal.text =
            resources.getString(R.string.statisticsTotalTasks, state.statistics.total)

        tasksCompleted.text =
            resources.getString(R.string.statisticsCompletedTasks, state.statistics.completed)

        tasksOverdue.text =
            resources.getString(R.string.statisticsOverdueTasks, state.statistics.overdue)

    }

    private fun setList(state: HomeViewState) {
        // The hint depends only on whether there are tasks.
        if (state.tasks.isEmpty()) {
            homeFragmentHint.text = resources.getString(R.string.selectTaskHintStartScreen)
        } else {
            homeFragmentHint.text = resources.getString(R.string.continueWorkHintStartScreen)
        }

        // Flattens the data into one list: each task comes first, followed by its rooms.
        adapter.replaceData(
            mutableListOf<LatestTasksItem>().apply {
                state.tasks.forEach { task ->
                    add(task)

                    task.rooms
                        .sortedWith(compareBy { it.number.toIntOrNull() })
                        .forEach {
                            add(it)
                        }
                }
                // The list is non-empty exactly when there is at least one task, because every
                // task adds itself. Visibility is set before replaceData receives the list.
                setVisibilityMode(isNotEmpty())
            }
        )
    }

    private fun setVisibilityMode(hasItems: Boolean) {
        emptyListHomeFragmentGroup.visible = hasItems.not()
        nonEmptyListHomeFragmentGroup.visible = hasItems
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
        newTaskButtonHomeFragment.setOnClickListener {
            Navigation.findNavController(newTaskButtonHomeFragment)
                .navigate(R.id.action_homeFragment_to_tasksListFragment)
        }
    }

    private fun setup() {
        // Rooms take one span, so three fit per row. Every other item spans all three columns.
        val gridLayoutManager = GridLayoutManager(requireContext(), 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (adapter.getItemByPos(position)) {
                    is RoomListElement -> 1
                    else -> 3
                }
            }
        }
        homeFragmentRecycler.layoutManager = gridLayoutManager
        homeFragmentRecycler.adapter = adapter

        val space = resources.getDimensionPixelSize(R.dimen.marginExtraLarge)

        homeFragmentRecycler.addItemDecoration(CardRecyclerDecoration(space))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Built here because onAttach runs before onViewCreated, so setup can attach an adapter
        // that already exists.
        adapter = CompositeDelegateAdapter.Companion.Builder<LatestTasksItem>()
            .add(LatestTaskTitleAdapter())
            .add(RoomsListItemAdapter())
            .build()
    }
}
