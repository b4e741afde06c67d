/*
 * The narrow navigation surface that Navigator drives, so Navigator depends on these four calls
 * and not on a NavController itself.
 */
package com.torvinix.presentation.system.navigation

import android.os.Bundle

/**
 * The screen changes a Navigator can ask for, by androidx Navigation destination id.
 */
interface NavControllerProvider {

    fun nextScreen(screenId: Int, bundle: Bundle?)

    fun back()

    /**
     * A null id goes back to the root.
     */
    fun backTo(screenId: Int?)

    fun replace(screenId: Int, bundle: Bundle?)
}
