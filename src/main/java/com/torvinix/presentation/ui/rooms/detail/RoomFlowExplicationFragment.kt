/*
 * A flow fragment that hosts the ExplicationNavHostFragment navigation container and has a view
 * with no intents of its own. Its injection scope gets a relay wrapper named by DrawingQualifier
 * and a scoped RoomFlowRepository. Anything resolved from this scope therefore shares the same
 * relay and repository. The presenter is taken from the same scope.
 */
package com.torvinix.presentation.ui.rooms.detail

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.room.RoomFlowRepositoryImpl
import com.torvinix.data.toothpick.qualifier.DrawingQualifier
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.drawing.RelayWrapper
import com.torvinix.domain.repository.RoomFlowRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.presention.rooms.explication.flow.RoomExplicationFlowPresenter
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import toothpick.Scope
import toothpick.config.Module

class RoomFlowExplicationFragment : MviBaseFlowFragment<StubView, RoomExplicationFlowPresenter>(), StubView {
    override fun getNavHostId(): Int = R.id.ExplicationNavHostFragment

    override val layoutRes: Int = R.layout.fragment_room_explication_flow

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        scope.installModules(object : Module() {
            init {
                // A new PublishRelay is made each time modules are installed, and toInstance hands
                // that same wrapper to every injection of it in this scope.
                bind(RelayWrapper::class.java).withName(DrawingQualifier::class.java).toInstance(RelayWrapper(PublishRelay.create<ExplicationParams>()))
                // Scoped singleton, so all consumers in this flow see one repository instance.
                bind(RoomFlowRepository::class.java).to(RoomFlowRepositoryImpl::class.java).singleton()
            }
        })
    }

    /**
     * Resolved from the scope so that the presenter's dependencies come from the bindings
     * installed above.
     */
    override fun createPresenter(): RoomExplicationFlowPresenter = scope.getInstance(RoomExplicationFlowPresenter::class.java)

}
