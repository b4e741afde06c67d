/*
 * Presents a searchable, building-filtered grid of rooms as an MVI view, exposing user intents to
 * RoomsListPresenter and drawing whatever RoomsListViewState it sends back. Intents come from
 * PublishRelays fed by render, the building spinner and onResume, plus streams from adapter clicks
 * and the search view. The spinner adapter is created in onAttach, and onViewCreated injects
 * dependencies and builds the composite room adapter once before setup and listenSelections wire
 * the views. A clicked room is remembered so that it can be re-emitted for reloading when the
 * fragment resumes.
 */
package com.torvinix.presentation.ui.rooms.list

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.jakewharton.rxbinding2.widget.itemSelections
import com.jakewharton.rxbinding2.widget.queryTextChanges
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.RoomListRepositoryImpl
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.rooms.list.RoomsListItem
import com.torvinix.domain.entity.rooms.list.RoomsListViewState
import com.torvinix.domain.repository.RoomsListRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.uiDebounce
import com.torvinix.presentation.presention.rooms.list.RoomsListPresenter
import com.torvinix.presentation.presention.rooms.list.RoomsListView
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.ui.common.CardRecyclerDecoration
import com.torvinix.presentation.utils.SpinnerAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_rooms_list.*
import toothpick.Scope
import toothpick.Toothpick
import toothpick.config.Module
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class RoomsListFragment : MviBaseFragment<RoomsListView, RoomsListPresenter>(), RoomsListView {

    /**
     * Built only once per fragment instance in onViewCreated, so a recreated view reuses the same
     * adapter.
     */
    private lateinit var roomsAdapter: CompositeDelegateAdapter<RoomsListItem>
    private lateinit var buildingSpinnerAdapter: SpinnerAdapter
    private val loadingIntent: PublishRelay<Boolean> = PublishRelay.create()
    private val buildingIntent: PublishRelay<Building> = PublishRelay.create()
    /**
     * Set as a side effect of the roomChosen stream and cleared in onResume after it has been
     * pushed into reloadRoomIntent.
     */
    private var lastClickedRoom: RoomListElement? = null
    private val reloadRoomIntent: PublishRelay<RoomListElement> = PublishRelay.create()

    @Inject
    lateinit var surveyTypeFilterProvider: SurveyTypeFilterProvider

    override val layoutRes: Int
        get() = R.layout.fragment_rooms_list

    override fun createPresenter(): RoomsListPresenter = scope.getInstance(RoomsListPresenter::class.java)

    override fun loading(): Observable<Boolean> = loadingIntent.hide()

    /**
     * Consecutive Building values that are equal under equals pass only once, so the presenter
     * sees one event when a render and the spinner listener both report the same building.
     */
    override fun buildingChosen(): Observable<Building> = buildingIntent.hide().distinctUntilChanged()

    override fun reloadRoom(): Observable<RoomListElement> = reloadRoomIntent.hide()

    /**
     * The repository binding is a singleton inside this fragment's Toothpick scope only.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(RoomsListRepository::class.java).to(RoomListRepositoryImpl::class.java).singleton()
            }
        })
    }

    /**
     * Keeps only ItemPressed actions whose item is a RoomListElement, and records each emitted
     * room in lastClickedRoom; the recording happens only while the stream is subscribed.
     */
    override fun roomChosen(): Observable<RoomListElement> = roomsAdapter.actions
        .filter { it is UserAction.ItemPressed }
        .map { (it as UserAction.ItemPressed).item }
        .filter { it is RoomListElement }
        .map { it as RoomListElement }
        .map { it.also { lastClickedRoom = it } }

    /**
     * RxBinding's queryTextChanges also emits the current query on subscribe, so an initial search
     * string reaches the presenter as well.
     */
    override fun searchRoom(): Observable<String> =
            roomsListSearchView.queryTextChanges()
                    .uiDebounce(1_000L, TimeUnit.MILLISECONDS)
                    .map { it.toString() }

    override fun render(state: RoomsListViewState) {
        // Loading shows if either part is loading; for example, roomsLoading false and
        // buildingsLoading true gives true.
        loadingIntent.accept(state.roomsLoading || state.buildingsLoading)
        setBuildings(state)
        setRooms(state)
    }

    private fun setBuildings(state: RoomsListViewState) {
        // The list is sorted by name first, and the all-buildings entry is then inserted at index
        // 0, so it always stays first; for example, B, A becomes all, A, B.
        val buildings = state.buildings.sortedBy { it.name }.toMutableList()
        with(buildings) {
            add(
                    0,
                    Building(
                            "",
                            getString(R.string.issueFilterAll)
                    )
            )
        }
        buildingSpinnerAdapter.replace(buildings)

        // Only a BUILDING render resets the filter to the all entry, and that building is pushed
        // directly rather than relying on the spinner to report the change.
        if (state.render == RoomsListViewState.Render.BUILDING) {
            spinnerBuildingRoomsList.setSelection(0)
            buildingIntent.accept(spinnerBuildingRoomsList.selectedItem as Building)
        }
    }

    private fun setRooms(state: RoomsListViewState) {
        // The grid and the empty state change only on a ROOMS render; other renders leave the
        // current rooms untouched.
        if (state.render == RoomsListViewState.Render.ROOMS) {
            changeVisibilityMode(state.rooms.isNotEmpty())
            roomsAdapter.replaceData(state.rooms)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created at attach time so that it exists before setup assigns it to the spinner.
        buildingSpinnerAdapter = SpinnerAdapter(requireContext(), false, false)
    }

    /**
     * With no rooms, SCROLL is dropped from the flags, so the collapsing toolbar no longer scrolls
     * away over the empty message; with rooms it uses scroll, enterAlways and snap.
     */
    private fun changeVisibilityMode(showRecycler: Boolean) {
        roomsListRecycler.visible = showRecycler
        notFoundRooms.visible = !showRecycler
        val params = collapsingToolbarRoomsList.layoutParams as AppBarLayout.LayoutParams
        if (showRecycler) {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        } else {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection has to run before the adapter is built, because the room adapter needs
        // surveyTypeFilterProvider.
        Toothpick.inject(this, scope)
        if (::surveyTypeFilterProvider.isInitialized && !::roomsAdapter.isInitialized) {
            // The survey type is fetched synchronously with blockingGet, and room, mark and
            // building delegates are registered in that order.
            roomsAdapter = CompositeDelegateAdapter.Companion.Builder<RoomsListItem>()
                    .add(RoomsListItemAdapter(surveyTypeFilterProvider.getType().blockingGet()))
                    .add(MarkNameAdapter())
                    .add(BuildingNameAdapter())
                    .build()
        }
        setup()
        listenSelections()
    }

    private fun setup() {
        // RecyclerView
        val layoutManager = GridLayoutManager(requireContext(), columns)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Room cards take 1 of the 4 columns and every other item spans all 4, so headers take
            // a full row and up to 4 rooms share a row.
            override fun getSpanSize(position: Int): Int = if (roomsAdapter.getItemByPos(position) is RoomListElement) 1 else columns
        }
        roomsListRecycler.layoutManager = layoutManager
        roomsListRecycler.adapter = roomsAdapter
        val spacing = resources.getDimensionPixelSize(R.dimen.marginExtraLarge)
        roomsListRecycler.addItemDecoration(
                CardRecyclerDecoration(spacing)
        )

        // Spinner
        spinnerBuildingRoomsList.adapter = buildingSpinnerAdapter
    }

    private fun listenSelections() {
        // Negative positions such as AdapterView.INVALID_POSITION (-1) are dropped before the
        // selected Building is read.
        spinnerBuildingRoomsList
                .itemSelections()
                .filter { it >= 0 }
                .subscribe {
                    buildingIntent.accept(spinnerBuildingRoomsList.selectedItem as Building)
                }
                .bind()
    }

    override fun onResume() {
        super.onResume()
        // Returning to the fragment re-emits the last clicked room once so the presenter can
        // reload it, and clearing the field stops later resumes from repeating it.
        lastClickedRoom?.let {
            reloadRoomIntent.accept(it)
            lastClickedRoom = null
        }
    }

    companion object {
        /**
         * Grid width used both for the layout manager and as the full-row span size.
         */
        private const val columns = 4
    }

}
