/*
 * Auth screen whose sign-in events carry CLEAR_DATA_SCREEN as their target.
 */
package com.torvinix.presentation.ui.auth.navigation

import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen

class ClearDataAuthFragment : AuthFragment() {
	override val targetScreen: EndpointAuthProtectedScreen
		get() = EndpointAuthProtectedScreen.CLEAR_DATA_SCREEN
}
