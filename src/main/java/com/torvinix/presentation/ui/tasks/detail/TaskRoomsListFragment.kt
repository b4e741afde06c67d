/*
 * Shows a task's rooms as a grid, with a building spinner, a search box, a progress bar and the
 * task's name and type in a collapsing header. It follows an MVI pattern: user actions are pushed
 * into relays or read from widget streams, then exposed as Observables to the presenter taken from
 * the injection scope. Each new view state returns through render, which updates the header,
 * progress, buildings and rooms in that order, most of them only when the state's render marker
 * names that part. The rooms adapter must exist before setup runs, because both the grid's span
 * lookup and roomChosen read it. The pause and resume hooks make the header render again and ask
 * the presenter to refresh progress and the last opened room.
 */
package com.torvinix.presentation.ui.tasks.detail

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.jakewharton.rxbinding2.widget.itemSelections
import com.jakewharton.rxbinding2.widget.queryTextChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.tasks.TaskRoomsListRepositoryImpl
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.rooms.list.RoomsListItem
import com.torvinix.domain.entity.tasks.detail.TaskRoomsListViewState
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.TaskRoomsListRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.rxOnClickListener
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.tasks.detail.TaskRoomsListPresenter
import com.torvinix.presentation.presention.tasks.detail.TaskRoomsListView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.common.CardRecyclerDecoration
import com.torvinix.presentation.ui.rooms.list.BuildingNameAdapter
import com.torvinix.presentation.ui.rooms.list.MarkNameAdapter
import com.torvinix.presentation.ui.rooms.list.RoomsListItemAdapter
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import kotlin.Unit
import toothpick.Scope
import toothpick.Toothpick
import toothpick.config.Module
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class TaskRoomsListFragment: MviBaseFragment<TaskRoomsListView, TaskRoomsListPresenter>(),
    TaskRoomsListView {

    companion object {
        /**
         * Grid width in cells; setup uses it both as the span count and as the span of every
         * non-room row, so headers always fill a whole row.
         */
        private const val columnsNumber = 4
    }

    @Inject lateinit var surveyTypeFilterProvider: SurveyTypeFilterProvider

    private lateinit var roomsAdapter: CompositeDelegateAdapter<RoomsListItem>
    /**
     * Emits on every render whether rooms or the initial data are still loading.
     */
    private val loadingIntent = PublishRelay.create<Boolean>()
    private val buildingIntent = PublishRelay.create<Building>()
    /**
     * Fired on each resume to request fresh task progress.
     */
    private val progressIntent = PublishRelay.create<Unit>()
    /**
     * Carries the room opened last, sent on resume so the presenter can reload that one room.
     */
    private val reloadRoomIntent = PublishRelay.create<RoomListElement>()
    private lateinit var buildingSpinnerAdapter: SpinnerAdapter

    // Set on pause so the task header is rendered again after returning
    private var restoring = false
    /**
     * Stored by roomChosen and cleared by onResume once it has been sent, so a reload is requested
     * only after a room was actually opened.
     */
    private var lastClickedRoom: RoomListElement? = null

    override val layoutRes: Int = R.layout.fragment_task_rooms_list

    override fun createPresenter(): TaskRoomsListPresenter {
        return scope.getInstance(TaskRoomsListPresenter::class.java)
    }

    override fun loading(): Observable<Boolean> = loadingIntent.hide()

    override fun buildingChosen(): Observable<Building> {
        // Consecutive equal buildings are dropped, so the same choice pushed by both setBuildings
        // and the spinner listener reaches the presenter only once in a row.
        return buildingIntent.hide().distinctUntilChanged()
    }

    override fun loadProgress(): Observable<Unit> = progressIntent.hide()

    override fun reloadRoom(): Observable<RoomListElement> = reloadRoomIntent.hide()

    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                // Binds the repository implementation as a single instance within this fragment's
                // scope, the same scope createPresenter resolves from.
                bind(TaskRoomsListRepository::class.java).to(TaskRoomsListRepositoryImpl::class.java)
                    .singleton()
            }
        })
    }

    override fun roomChosen(): Observable<RoomListElement> {
        // Only presses on room cells pass; presses on mark or building header rows are discarded.
        // The map step records the room as a side effect on every emission.
        return roomsAdapter.actions
            .filter { it is UserAction.ItemPressed }
            .map { (it as UserAction.ItemPressed).item }
            .filter { it is RoomListElement }
            .map { it as RoomListElement }
            .map {
                lastClickedRoom = it
                it }
    }

    override fun searchRoom(): Observable<String> {
        // queryTextChanges emits the current text on subscription, then each edit; the debounce
        // waits 1000 ms after typing stops before a query goes out.
        return view!!.findViewById<SearchView>(R.id.taskRoomsListSearchView)
            .queryTextChanges().uiDebounce(1000L, TimeUnit.MILLISECONDS).map { it.toString() }
    }

    override fun render(state: TaskRoomsListViewState) {
        loadingIntent.accept(state.roomsLoading || state.initialLoading)
        setTask(state)
        setProgress(state)
        setBuildings(state)
        setRooms(state)
    }

    private fun setProgress(state: TaskRoomsListViewState) {
        if (state.render == TaskRoomsListViewState.Render.TASK_PROGRESS) {
            // The value is truncated, so 99.9 becomes 99 and still shows the percentage text; only
            // exactly 0 and 100 get their own titles.
            val progress = state.taskProgress.toInt()
            view!!.findViewById<ProgressBar>(R.id.progressLine).progress = progress

            val progressTitleView = view!!.findViewById<TextView>(R.id.taskProgressTitle)
            val progressTitle = when(progress) {
                0 -> resources.getString(R.string.taskNotProgress)
                100 -> resources.getString(R.string.taskProgressFinished)
                else -> resources.getString(R.string.taskProgress, progress)
            }
            progressTitleView.text = progressTitle
        }
    }

    private fun setBuildings(state: TaskRoomsListViewState) {
        // Sorting happens before the "all" entry is inserted at index 0, so that entry stays first
        // whatever its name.
        val buildings = state.buildings.sortedBy { it.name }.toMutableList()
        // First entry stands for "all buildings"
        buildings.add(
            0,
            Building("", getString(R.string.issueFilterAll))
        )
        // The spinner's data is replaced on every render, not only on BUILDING renders.
        buildingSpinnerAdapter.replace(buildings)
        // On a BUILDING render the selection is reset to the "all" entry, and that building is
        // also pushed directly; distinctUntilChanged drops it if the spinner listener has already
        // sent the same building.
        if (state.render == TaskRoomsListViewState.Render.BUILDING) {
            view!!.findViewById<Spinner>(R.id.spinnerBuildingTaskRoomsList).setSelection(0)
            buildingIntent.accept(view!!.findViewById<Spinner>(R.id.spinnerBuildingTaskRoomsList)
                .selectedItem as Building)
        }
    }

    private fun setRooms(state: TaskRoomsListViewState) {
        if (state.render == TaskRoomsListViewState.Render.ROOMS) {
            // An empty room list hides the grid and shows the not-found view instead.
            changeVisibilityMode(state.rooms.isNotEmpty())
            roomsAdapter.replaceData(state.rooms)
            // Clearing the flag here ends the header re-rendering that began with the last pause.
            restoring = false
        }
    }

    private fun changeVisibilityMode(showRecycler: Boolean) {
        val recycler = view!!.findViewById<RecyclerView>(R.id.taskRoomsListRecycler)
        recycler.visible = showRecycler
        val notFoundTitle = view!!.findViewById<FrameLayout>(R.id.notFoundTaskRooms)
        notFoundTitle.visible = !showRecycler
        val params = view!!.findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarTaskRoomsList)
            .layoutParams as AppBarLayout.LayoutParams
        // With rows shown the toolbar scrolls away and snaps; without SCROLL_FLAG_SCROLL the other
        // flags have no effect, so the header stays fixed while the not-found view is shown.
        if (showRecycler) {
            params.setScrollFlags(SCROLL_FLAG_SCROLL or SCROLL_FLAG_ENTER_ALWAYS or SCROLL_FLAG_SNAP)
        } else {
            params.setScrollFlags(SCROLL_FLAG_ENTER_ALWAYS or SCROLL_FLAG_SNAP)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created at attach time, so it already exists when setup assigns it to the spinner and
        // when setBuildings fills it.
        buildingSpinnerAdapter = SpinnerAdapter(requireContext(), false, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Toothpick.inject(this, scope)
        // The adapter is built only once per fragment instance; when the view is recreated, the
        // existing adapter and its data are reused. blockingGet blocks the calling thread until
        // the survey type is available.
        if (this::surveyTypeFilterProvider.isInitialized
            && !this::roomsAdapter.isInitialized) {
            roomsAdapter = CompositeDelegateAdapter.Companion.Builder<RoomsListItem>()
                .add(RoomsListItemAdapter(surveyTypeFilterProvider.getType().blockingGet()))
                .add(MarkNameAdapter())
                .add(BuildingNameAdapter())
                .build()
        }
        // setup must run first so the spinner has its adapter before listenSelections subscribes
        // to it.
        setup()
        listenSelections()
    }

    private fun setup() {
        val layoutManager = GridLayoutManager(requireContext(), columnsNumber)
        // Rooms take one cell, headers span the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 4 columns, a room takes one cell, so four rooms fit per row, while a mark
                // or building header takes all 4 cells.
                return if (roomsAdapter.getItemByPos(position) is RoomListElement) 1
                else {
                    columnsNumber
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.taskRoomsListRecycler).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.taskRoomsListRecycler).adapter = roomsAdapter

        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.marginExtraLarge)
        view!!.findViewById<RecyclerView>(R.id.taskRoomsListRecycler) .addItemDecoration(
            CardRecyclerDecoration(spacingInPixels))

        val spinner = view!!.findViewById<Spinner>(R.id.spinnerBuildingTaskRoomsList)
        spinner.adapter = buildingSpinnerAdapter
        val exitButton = view!!.findViewById<TextView>(R.id.taskRoomsExitButton)
        // The exit label acts like the back button.
        bind(exitButton.rxOnClickListener { requireActivity().onBackPressed() })
    }

    private fun listenSelections() {
        val spinner = view!!.findViewById<Spinner>(R.id.spinnerBuildingTaskRoomsList)
        bind(spinner.itemSelections()
            .filter { it >= 0 }
            .subscribe {
                buildingIntent.accept(view!!.findViewById<Spinner>(R.id.spinnerBuildingTaskRoomsList)
                    .selectedItem as Building)
            })
    }

    override fun onPause() {
        super.onPause()
        // Makes setTask render the header on every state after returning, until the next ROOMS
        // render.
        restoring = true
    }

    private fun setTask(state: TaskRoomsListViewState) {
        // Besides TASK renders, the header is also written while restoring, because after a pause
        // the presenter may not send a TASK render again.
        if (state.render == TaskRoomsListViewState.Render.TASK || restoring) {
            view!!.findViewById<TextView>(R.id.taskRoomsListName).text = state.task.name
            view!!.findViewById<TextView>(R.id.taskRoomsListType).text = state.task.taskClass.name
        }
    }

    override fun onResume() {
        super.onResume()
        // The room is sent once and then forgotten, so later resumes without a new click send
        // nothing.
        lastClickedRoom?.let {
            reloadRoomIntent.accept(it)
            lastClickedRoom = null
        }
        // Progress is requested on every resume, including the first one.
        progressIntent.accept(Unit)
    }

}
