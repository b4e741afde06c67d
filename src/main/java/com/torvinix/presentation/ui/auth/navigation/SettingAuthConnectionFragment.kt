/*
 * Auth screen whose sign-in events carry SETTING_SCREEN as their target.
 */
package com.torvinix.presentation.ui.auth.navigation

import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen

class SettingAuthConnectionFragment : AuthFragment() {
	override val targetScreen: EndpointAuthProtectedScreen
		get() = EndpointAuthProtectedScreen.SETTING_SCREEN
}
