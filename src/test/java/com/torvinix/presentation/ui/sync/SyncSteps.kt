/*
 * Drives the sync UI the way a user does and runs the app's sync service by hand. Tests call
 * openSyncSignIn, then signInOnServer, then pressSync and awaitSyncEnd, or performSync for those
 * last two together. Each step waits on views instead of sleeping a fixed time. waitUntil calls
 * runServices on every poll, so start commands the app sends while a test waits go to one
 * SynchronizationAndroidService instance. That instance is kept across calls until it stops
 * itself.
 */
package com.torvinix.presentation.ui.sync

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.torvinix.data.service.synchronization.SynchronizationAndroidService
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

/**
 * The steps of a sync as a user takes them, and the device's part that Robolectric leaves out:
 * a service the app starts is created and given its start commands here, and destroyed once it
 * stops itself.
 */
class SyncSteps(private val app: AppRule) {

    /**
     * The running service: null before the first start command and again after the service stopped
     * itself.
     */
    private var service: ServiceController<SynchronizationAndroidService>? = null
    /**
     * Grows across all commands for the life of this object, so every start command gets a new id,
     * as the system gives.
     */
    private var startId = 0

    /** Delivers the start commands the app sent since the last call, as the system would. */
    fun runServices() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Drains every start intent queued since the last call. The first one creates the
            // service, and later ones go to the same instance.
            val intent: Intent = shadowApp.nextStartedService ?: break
            val running = service
            if (running == null) {
                service = Robolectric.buildService(SynchronizationAndroidService::class.java, intent)
                    .create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        // Checked after the drain. A service that stopped itself is destroyed, and the next intent
        // builds a new one.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }

    /** Polls like AppRule.waitUntil, running the app's services meanwhile. */
    fun waitUntil(what: String, millis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            runServices()
            if (condition()) return
            // The deadline is checked only after the condition, so a condition that is already
            // true still returns at the deadline.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            app.idle(100)
        }
    }

    /** The dialog shown last, if it is showing and holds [id]. */
    fun <T : View> dialogView(id: Int): T? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        // Null when no dialog was ever shown, when the latest one is dismissed, or when it lacks
        // the view; an older dialog that is still showing is not searched.
        return dialog.takeIf { it.isShowing }?.findViewById<T>(id)
    }

    /**
     * Null also for a view that exists but is not shown, which lets tests assert that a message is
     * hidden.
     */
    fun dialogText(id: Int): String? = dialogView<TextView>(id)?.takeIf { it.isShown }?.text?.toString()

    /** From the local sign-in, the popup's Sync item leads to the admin sign-in for a sync. */
    fun openSyncSignIn() {
        app.idle(5_000)
        // The auth menu button is polled for, then clicked, and the Sync item is taken from the
        // latest popup window, not from the activity's views.
        app.waitUntil("the auth menu") { app.view<View>(R.id.authMenuButton) != null }
        app.view<View>(R.id.authMenuButton)!!.performClick()
        app.idle()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!
        popup.contentView!!.findViewById<View>(R.id.textViewSync)!!.performClick()
        app.waitUntil("the admin sign-in") { app.view<View>(R.id.singInView) != null }
    }

    /** Signs in on the server; the sync prompt (RequiredSyncDialog) follows. */
    fun signInOnServer(login: String, password: String) {
        app.view<TextView>(R.id.loginEditText)!!.text = login
        app.view<TextView>(R.id.passwordEditText)!!.text = password
        app.idle()
        app.view<View>(R.id.singInView)!!.performClick()
        // The prompt counts as shown once the latest dialog holds a cancel button.
        waitUntil("the sync prompt") { dialogView<View>(R.id.cancel) != null }
    }

    /** Presses Sync in the prompt. */
    fun pressSync() {
        dialogView<View>(R.id.syncBtn)!!.performClick()
        app.idle()
    }

    /** Runs the sync until the progress dialog shows its end; gives its final text. */
    fun awaitSyncEnd(): String {
        // The first wait is for the progress dialog to exist. The second is for its close button
        // to be shown, which marks the end, and it allows up to 120 s.
        waitUntil("the progress dialog") { dialogView<View>(R.id.closeButtonSync) != null }
        waitUntil("the end of the sync", 120_000) { dialogView<View>(R.id.closeButtonSync)!!.isShown }
        // Empty when the hint is missing or hidden, so a caller's comparison fails instead of
        // throwing.
        return dialogText(R.id.pendingHintTV) ?: ""
    }

    fun performSync(): String {
        pressSync()
        return awaitSyncEnd()
    }
}
