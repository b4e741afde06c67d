/*
 * Hosts the room detail flow: it inflates the flow layout, gives the nav host id for nested
 * navigation, and installs a scope module that binds CardDataProvider as a singleton.
 */
package com.torvinix.presentation.ui.rooms.detail

import com.torvinix.data.service.room.cards.CardDataProvider
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import toothpick.Scope
import toothpick.config.Module

class RoomInformationFlowFragment :
    MviBaseFlowFragment<StubView, StubPresenter>() {

    override fun createPresenter() = StubPresenter()

    override val layoutRes: Int = R.layout.fragment_detailed_room_flow

    override fun getNavHostId(): Int = R.id.roomInformationNavHostFragment

    /**
     * Calls super first so the base bindings stay in place, then adds the singleton binding so
     * everything resolved from this scope shares one CardDataProvider.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                bind(CardDataProvider::class.java).singleton()
            }
        })
    }
}
