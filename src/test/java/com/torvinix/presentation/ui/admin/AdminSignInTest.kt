/*
 * One test walks through the server sign-in's three refusals, reached through the Clear data item,
 * against a StandInServer that is started before each test and stopped after it. Each refusal is
 * checked by its message. Stopping the server midway turns the last attempt, with the right admin
 * credentials, into a connection failure.
 */
package com.torvinix.presentation.ui.admin

import android.view.View
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Admin sign-in to the server from the auth screen's popup: what refuses it; LogJournalTest signs in to the journal. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AdminSignInTest {

    @get:Rule
    val app = AppRule()
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        app.useServer(server)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun aWrongPasswordANonAdminAndAnUnreachableServerShowTheirMessages() {
        app.openAdminSignIn(R.id.buttonClearData)

        app.signInOnServer("admin", "admin321")
        app.waitForMessage(R.string.incorrect_data)

        app.signInOnServer("inspector", "insp123")
        app.waitForMessage(R.string.access_denied)

        server.stop()
        app.signInOnServer("admin", "admin123")
        app.waitForMessage(R.string.no_internet)
        // With the server down, even the right credentials leave the sign-in in place: the
        // clear-data screen's counter never appears.
        assertEquals(null, app.view<View>(R.id.textViewRoomCount))
    }
}
