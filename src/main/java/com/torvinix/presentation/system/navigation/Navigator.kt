/*
 * Cicerone's Router produces commands, and this Navigator maps each one to a call on
 * NavControllerProvider. A flow sets it on its NavigatorHolder only while that flow is resumed.
 */
package com.torvinix.presentation.system.navigation

import ru.terrakok.cicerone.Screen
import ru.terrakok.cicerone.commands.Back
import ru.terrakok.cicerone.commands.BackTo
import ru.terrakok.cicerone.commands.Command
import ru.terrakok.cicerone.commands.Forward
import ru.terrakok.cicerone.commands.Replace

/**
 * Applies Cicerone commands to an androidx NavController. Every screen sent through a Router must
 * be a BundleScreen, which carries the destination id and its arguments.
 */
class Navigator(private val navController: NavControllerProvider) : ru.terrakok.cicerone.Navigator {

    override fun applyCommands(commands: Array<out Command>) {
        // Applied in order, so newRootChain's BackTo(null) then Replace and Forwards builds the chain.
        commands.forEach { applyCommand(it) }
    }

    private fun applyCommand(command: Command) {
        // Commands other than Forward, Replace, BackTo and Back match no branch and are ignored. A
        // BackTo without a screen passes null, which means back to the root.
        when (command) {
            is Forward -> command.screen.asBundleScreen().let {
                navController.nextScreen(it.getScreenId(), it.bundle())
            }
            is Replace -> command.screen.asBundleScreen().let {
                navController.replace(it.getScreenId(), it.bundle())
            }
            is BackTo -> navController.backTo(command.screen?.asBundleScreen()?.getScreenId())
            is Back -> navController.back()
        }
    }

    /**
     * Any other Screen type fails at once with an IllegalArgumentException that names its
     * screenKey.
     */
    private fun Screen.asBundleScreen(): BundleScreen = this as? BundleScreen
        ?: throw IllegalArgumentException("$screenKey is not a BundleScreen")
}
