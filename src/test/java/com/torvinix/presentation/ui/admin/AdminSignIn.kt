/*
 * Extension helpers on AppRule that the admin tests share: pointing the app at a StandInServer,
 * walking from the auth screen's popup to the server sign-in, typing credentials, waiting for
 * on-screen messages and reading DAOs off the main thread. Apart from the five seconds allowed
 * after launch, every wait is on a view or a text appearing, bounded by waitUntil's limit.
 */
package com.torvinix.presentation.ui.admin

import android.view.View
import android.widget.TextView
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.server.StandInServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The endpoint saved as the endpoint screen saves it: the stand-in server's address. */
fun AppRule.useServer(server: StandInServer) {
    instance(SettingConnectionPrefsProvider::class.java).currentServerPath = server.url
}

/** Past the splash, the auth screen's popup, then [item] of it (Sync, Journal, Clear data), which asks for the server sign-in. */
fun AppRule.openAdminSignIn(item: Int) {
    start()
    idle(5_000)
    waitUntil("the auth menu") { view<View>(R.id.authMenuButton) != null }
    view<View>(R.id.authMenuButton)!!.performClick()
    idle()
    // The popup's content is not part of the activity's views, so the item is found in the latest
    // PopupWindow Robolectric recorded.
    shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.contentView!!.findViewById<View>(item)!!.performClick()
    waitUntil("the server sign-in") { view<View>(R.id.loginEditText) != null }
}

fun AppRule.signInOnServer(login: String, password: String) {
    view<TextView>(R.id.loginEditText)!!.text = login
    view<TextView>(R.id.passwordEditText)!!.text = password
    // Runs what the typing queued on the main looper before the button is pressed.
    idle()
    view<TextView>(R.id.singInView)!!.performClick()
}

/** Waits for [expected] among the texts on screen (SystemMessage.send shows a snackbar), naming what was there instead. */
fun AppRule.waitForMessage(expected: String) {
    try {
        waitUntil("the message \"$expected\"") { expected in texts() }
    } catch (e: IllegalStateException) {
        // Only waitUntil's timeout is rewrapped, with the texts on screen added so that a wrong or
        // missing snackbar shows up in the failure.
        throw IllegalStateException("${e.message}; on screen: ${texts()}")
    }
}

fun AppRule.waitForMessage(text: Int) = waitForMessage(activity.getString(text))

/** What a DAO query gives, read off the main thread as Room wants. */
fun <T> AppRule.query(read: () -> T): T {
    var result: T? = null
    inBackground { result = read() }
    // The background thread sets result before join returns; a read that yields null returns null.
    @Suppress("UNCHECKED_CAST")
    return result as T
}
