/*
 * Checks the About dialog reached from the sign-in screen's menu. The app is started without
 * signing in, the menu popup is opened and its About item tapped, and the dialog's texts are read
 * from its window.
 */
package com.torvinix.presentation.ui.room3d

import android.view.View
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/** The admin popup of the sign-in screen: "About tablet". */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AboutTabletTest {

    @get:Rule
    val app = AppRule()

    /** The About dialog names the tablet's id, the app's version and the 3D engine's version. */
    @Test
    fun aboutTabletShowsTheDeviceIdAndTheEngineVersion() {
        // Only the server path is set and no user is seeded, since the sign-in screen is all this
        // test needs.
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        app.start()
        // A long idle lets start-up finish before the menu button is looked for.
        app.idle(5_000)
        app.waitUntil("the menu button") { app.view<View>(R.id.authMenuButton) != null }
        app.view<View>(R.id.authMenuButton)!!.performClick()
        app.idle()
        // The menu is a popup window tracked by the application's shadow, not a dialog, so its
        // item is found in the popup's content view.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        popup.contentView!!.findViewById<View>(R.id.textViewAboutTablet)!!.performClick()
        app.idle()

        val texts = app.texts(ShadowDialog.getLatestDialog().window!!.decorView)
        assertTrue(texts.toString(), app.activity.getString(R.string.about_tablet) in texts)
        // Exactly one text must contain the expected id; the version and engine checks then run on
        // that same text.
        val message = texts.single { it.contains("3f2a9c7d51e08b64") }
        assertTrue(message, message.contains("1.0.6327"))
        assertTrue(message, message.endsWith("CCE version: stand-in 1.0 (no rendering)"))
    }
}
