/*
 * A Cicerone screen that exposes a navigation id and an optional arguments bundle, null by
 * default.
 */
package com.torvinix.presentation.system.navigation

import android.os.Bundle

import ru.terrakok.cicerone.Screen

abstract class BundleScreen : Screen() {

    abstract fun getScreenId(): Int

    open fun bundle(): Bundle? = null
}
