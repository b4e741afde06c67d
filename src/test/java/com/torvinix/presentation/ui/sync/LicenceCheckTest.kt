/*
 * Checks the licence gate in the sync prompt. A tablet object with this device's identifier is put
 * into StandInServer's store, then the app signs in as admin through SyncSteps. The prompt shown
 * after sign-in must offer Sync and show no licence error. A second RequiredSyncDialog is then
 * built directly with a server date past the licence date. That dialog must hide the button and
 * show the licence error. The server's store is read and written only under its own lock, as in
 * the other sync tests.
 */
package com.torvinix.presentation.ui.sync

import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.torvinix.data.service.uuids.DEVICES_FOLDER_OBJECT_UUID
import com.torvinix.data.service.uuids.LICENSE_INDICATOR_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.TABLET_ENTITY_UUID
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.auth.dialog.RequiredSyncDialog
import com.torvinix.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** The licence check before a sync: the server's date against the licence date. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class LicenceCheckTest {

    @get:Rule
    val app = AppRule()

    private val server = StandInServer.start()
    private val sync = SyncSteps(app)

    @After
    fun stopServer() = server.stop()

    @Test
    fun theSyncButtonIsOfferedBeforeTheLicenceDateAndHiddenPastIt() {
        val tablet = synchronized(server.store) {
            // The tablet carries this device's identifier, so the app finds itself registered and
            // goes straight to the sync prompt instead of the registration.
            server.store.create("Планшет 3", TABLET_ENTITY_UUID, DEVICES_FOLDER_OBJECT_UUID, JsonObject().apply {
                add(SYSTEM_TABLET_IDENTIFIER_ATTRIBUTE_UUID, JsonObject().apply { addProperty("Type", 2); add("Value", JsonPrimitive(SyncTest.DEVICE_ID)) })
            })
        }
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = server.url
        app.start()
        sync.openSyncSignIn()
        sync.signInOnServer(SyncTest.ADMIN, SyncTest.ADMIN_PASSWORD)

        // The date came from the server (the tablet object was written to move it) and is before 01.01.2050.
        assertEquals(" ", synchronized(server.store) { tablet.attributes[LICENSE_INDICATOR_ATTRIBUTE_UUID]!!["Value"].asString })
        // Sync is visible and the error is absent; dialogText gives null for a view that is
        // missing or not shown.
        assertTrue(sync.dialogView<View>(R.id.syncBtn)!!.isShown)
        assertNull(sync.dialogText(R.id.licenseError))

        // The first prompt is cancelled and idled away, so the dialog shown next is the latest one
        // that dialogView and dialogText look at.
        sync.dialogView<View>(R.id.cancel)!!.performClick()
        app.idle()
        // The empty first argument and the no-op callback leave only the date to decide what the
        // dialog shows.
        RequiredSyncDialog.newInstance("", false, "2050-01-02T00:00:00.000") {}
            .show(app.activity.supportFragmentManager, "prompt")
        app.idle()
        assertFalse(sync.dialogView<View>(R.id.syncBtn)!!.isShown)
        // The message names the licence date in the day.month.year form, not the later server date
        // handed to the dialog.
        assertEquals(app.activity.getString(R.string.license_expires, "01.01.2050"), sync.dialogText(R.id.licenseError))
    }
}
