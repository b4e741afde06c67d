/*
 * Adds navigation to the screen base. Each flow scope gets its own Cicerone, whose Router and
 * NavigatorHolder are injected here, and the navigator is attached only between onResume and
 * onPause. A back press that the shown screen does not consume pops the nav host only when an
 * earlier entry exists. At the root it returns false, so the caller handles it.
 */
package com.torvinix.presentation.ui.base

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.hannesdorfmann.mosby3.mvi.MviPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.presentation.system.navigation.NavigationController
import com.torvinix.presentation.system.navigation.Navigator
import ru.terrakok.cicerone.Cicerone
import ru.terrakok.cicerone.NavigatorHolder
import ru.terrakok.cicerone.Router
import toothpick.Scope
import toothpick.Toothpick
import toothpick.config.Module
import javax.inject.Inject

/**
 * A screen that hosts its own nav host (getNavHostId) driven by a local Cicerone: presenters in
 * this fragment's scope and in the scopes of the fragments it hosts get this flow's Router.
 */
abstract class MviBaseFlowFragment<V : MvpView, P : MviPresenter<V, *>> : MviBaseFragment<V, P>() {

    @Inject
    lateinit var navigationHolder: NavigatorHolder

    @Inject
    lateinit var router: Router

    @IdRes
    abstract fun getNavHostId(): Int

    /**
     * Looked up on each access; the nav host must exist by onResume, where the navigator is built
     * from it, or the cast fails.
     */
    val navController: NavController
        get() = (childFragmentManager.findFragmentById(getNavHostId()) as NavHostFragment).navController

    /**
     * Subclasses add their bindings before or after calling this; both land in the same scope.
     */
    override fun installModules(scope: Scope) {
        // Runs only when the scope is first opened, so the same Router and its buffered commands
        // survive a configuration change.
        val cicerone = Cicerone.create()
        scope.installModules(object : Module() {
            init {
                bind(Router::class.java).toInstance(cicerone.router)
                bind(NavigatorHolder::class.java).toInstance(cicerone.navigatorHolder)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate opens the scope, so injection has to come after it.
        super.onCreate(savedInstanceState)
        // Fills the @Inject fields of this class and of the subclass from the flow's scope.
        Toothpick.inject(this, scope)
    }

    override fun onResume() {
        super.onResume()
        // Commands sent while paused wait in the router's buffer and are applied here.
        navigationHolder.setNavigator(Navigator(NavigationController(navController)))
    }

    override fun onPause() {
        // Removed so that no command is applied to a nav host that is paused.
        navigationHolder.removeNavigator()
        super.onPause()
    }

    /** The screen currently shown in this flow's nav host. */
    protected fun shownScreen(): Fragment? {
        val host = childFragmentManager.findFragmentById(getNavHostId()) ?: return null
        // NavHostFragment marks its current destination as the primary navigation fragment; the
        // last child fragment is the fallback.
        return host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.lastOrNull()
    }

    /**
     * Offered to the screen currently shown in this flow's nav host.
     */
    override fun onBackPressed(): Boolean =
        (shownScreen() as? BackPressedHandler)?.onBackPressed() == true ||
            (navController.previousBackStackEntry != null && navController.popBackStack())
}
