/*
 * Auth screen whose sign-in events carry SYNC_SCREEN as their target.
 */
package com.torvinix.presentation.ui.auth.navigation

import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen

class SyncAuthFragment : AuthFragment() {
	override val targetScreen: EndpointAuthProtectedScreen
		get() = EndpointAuthProtectedScreen.SYNC_SCREEN
}
