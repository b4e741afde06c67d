/*
 * Hosts the navigation flow for the log screens behind a toolbar, with a stub presenter that has
 * nothing to drive. Before the child screens resolve anything, it binds the user name passed in
 * the fragment arguments into the Toothpick scope under the UserInitialised qualifier.
 */
package com.torvinix.presentation.ui.logs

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

class LogFlowFragment : MviBaseFlowFragment<StubView, StubPresenter>(),
    StubView {

    override fun createPresenter(): StubPresenter {
        return StubPresenter()
    }

    override fun getNavHostId(): Int = R.id.logNavHostFragment

    override val layoutRes: Int
        get() = R.layout.fragment_flow_log

    override fun installModules(scope: Scope) {
        // The base modules are installed first, and this module is added on top of them.
        super.installModules(scope)
        // If the arguments or the key are missing, the value falls back to an empty string, so the
        // String binding always has an instance.
        val userName = arguments?.getString("LogFlowScreenLogUserKey") ?: ""
        scope.installModules(object : Module() {
            init {
                bind(String::class.java)
                    .withName(UserInitialised::class.java)
                    .toInstance(userName)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is set after super.onViewCreated, once the inflated view holds the toolbar.
        view.findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.log_secure_small_letters)
    }
}
