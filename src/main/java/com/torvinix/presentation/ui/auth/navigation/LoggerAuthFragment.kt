/*
 * Auth screen whose sign-in events carry LOGGER_SCREEN as their target.
 */
package com.torvinix.presentation.ui.auth.navigation

import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen

class LoggerAuthFragment : AuthFragment() {
	override val targetScreen: EndpointAuthProtectedScreen
		get() = EndpointAuthProtectedScreen.LOGGER_SCREEN
}
