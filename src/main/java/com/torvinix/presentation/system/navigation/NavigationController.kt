/*
 * Maps screen ids onto a Jetpack NavController for forward navigation, back, popping to a screen
 * and replacing the current screen.
 */
package com.torvinix.presentation.system.navigation

import android.os.Bundle

import androidx.navigation.NavController

import com.torvinix.presentation.R

class NavigationController(private val navController: NavController) : NavControllerProvider {

    /**
     * Navigates through an action of the current destination if one has this id, else to a direct
     * child of the graph with this id; if neither matches, nothing happens.
     */
    override fun nextScreen(screenId: Int, bundle: Bundle?) {
        when {
            navController.currentDestination?.getAction(screenId) != null -> {
                navController.navigate(screenId, bundle)
            }
            navController.graph.any { it.id == screenId } -> {
                navController.navigate(screenId, bundle)
            }
        }
    }

    override fun back() {
        val curStack = navController.currentDestination?.id
        // The root flow fragment is never popped; a null current destination still pops.
        if (curStack != R.id.rootFlowFragment) {
            navController.popBackStack()
        }
    }

    override fun backTo(screenId: Int?) {
        // Passing true to popBackStack removes the given screen too; a null id pops until
        // popBackStack returns false, which empties the stack.
        if (screenId != null) {
            navController.popBackStack(screenId, true)
        } else {
            while (navController.popBackStack());
        }
    }

    override fun replace(screenId: Int, bundle: Bundle?) {
        // If nextScreen finds no match, the screen is popped and nothing is pushed.
        navController.popBackStack()
        nextScreen(screenId, bundle)
    }

}
