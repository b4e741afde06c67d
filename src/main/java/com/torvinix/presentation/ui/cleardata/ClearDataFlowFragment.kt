/*
 * Hosts the clear-data navigation host and sets the toolbar title. It also installs a scope
 * binding that exposes the "ClearDataUserKey" argument as a String named by UserInitialised, the
 * same qualified binding that ClearDataFragment looks up as userName.
 */
package com.torvinix.presentation.ui.cleardata

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.torvinix.data.toothpick.qualifier.UserInitialised
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseFlowFragment

import toothpick.Scope
import toothpick.config.Module

class ClearDataFlowFragment : MviBaseFlowFragment<StubView, StubPresenter>(),
    StubView {

    override fun getNavHostId(): Int = R.id.clearDataNavHostFragment

    override val layoutRes: Int = R.layout.fragment_flow_clear_data

    override fun installModules(scope: Scope) {
        super.installModules(scope)
        // Missing arguments or a missing key bind an empty string rather than null, so the binding
        // always has a value.
        val userKey: String = arguments?.getString("ClearDataUserKey") ?: ""
        scope.installModules(object : Module() {
            init {
                bind(String::class.java).withName(UserInitialised::class.java).toInstance(userKey)
            }
        })
    }

    override fun createPresenter(): StubPresenter = StubPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)
            .title = getString(R.string.clear_data)
    }

}
