/*
 * Follows the app's start through the AppRule. Without a saved server path, the splash leads to
 * the endpoint screen, whose field checks the typed address and enables or disables the save view.
 * With a path set and users seeded, the local sign-in lists those users, and the password check
 * leads either to the main area or to a marked field. The helpers chain together:
 * startWithLocalUsers seeds before startPastSplash and returns the list that signIn clicks into.
 * The last test sends a locale-change broadcast and expects the first activity to be destroyed.
 */
package com.torvinix.presentation.ui.auth

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import java.util.Locale

/** The start: splash, then the endpoint screen on a first run, the local sign-in after it; a language change. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartChainTest {

    @get:Rule
    val app = AppRule()

    /**
     * Every test goes through here. A second call starts the app again on the same stored data,
     * which the first sign-in test uses to reach the main area without signing in again.
     */
    private fun startPastSplash() {
        app.start()
        app.idle(5_000)
    }

    /**
     * The endpoint field exists only on a first run with no saved path; the short idle after
     * typing lets its check react before the caller looks.
     */
    private fun typeEndpoint(url: String) {
        app.waitUntil("the endpoint screen") { app.view<TextView>(R.id.handInputEndpointField) != null }
        app.view<TextView>(R.id.handInputEndpointField)!!.text = url
        app.idle(300)
    }

    @Test
    fun typedEndpointIsSavedOnAFirstRun() {
        startPastSplash()
        typeEndpoint("http://127.0.0.1:8080/")
        app.view<TextView>(R.id.saveConnectionEndpointView)!!.performClick()

        val settings = app.instance(SettingConnectionPrefsProvider::class.java)
        // Saving is asynchronous, so the preference is polled until it holds the typed address.
        app.waitUntil("the endpoint saved") { settings.currentServerPath == "http://127.0.0.1:8080/" }
    }

    @Test
    fun malformedEndpointIsRefusedWithItsError() {
        startPastSplash()
        typeEndpoint("http//no server")

        val layout = app.view<TextInputLayout>(R.id.handInputEndpointLayout)!!
        // The error text sits on the TextInputLayout rather than on the field, and the save view
        // must stay disabled.
        assertEquals(app.activity.getString(R.string.incorrect_server_path), layout.error)
        assertFalse(app.view<TextView>(R.id.saveConnectionEndpointView)!!.isEnabled)
    }

    /** Two users as a sync leaves them (one with a device password "pass12"), and a room. */
    private fun startWithLocalUsers(): RecyclerView {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            // Only u2 gets a password attribute, so only u2 can sign in with "pass12"; u1 would
            // get the create-password panel instead.
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insert(ObjectEntity(id = "u2", name = "Иванов И.И.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(
                AttributeInfoEntity(attributeId = PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, objectId = "u2", name = "", type = 2, valueString = password)
            )
            // The room is not an executor object, so the list must leave it out and still count
            // only two rows.
            objects.insert(ObjectEntity(id = "r1", name = "Комната 101", entityId = "room"))
        }
        startPastSplash()
        app.waitUntil("the local users") { app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount == 2 }
        app.idle()
        return app.view(R.id.usersRecyclerView)!!
    }

    private fun signIn(users: RecyclerView, password: String) {
        // Row 0 must be the user holding the password, since choosing the other user would not
        // show a sign-in password field.
        users.getChildAt(0).performClick()
        app.view<TextView>(R.id.loginPasswordEditText)!!.text = password
        app.view<TextView>(R.id.signInButton)!!.performClick()
    }

    @Test
    fun withAnEndpointSavedTheSignInListsTheLocalUsersAndTheRightPasswordSignsIn() {
        val users = startWithLocalUsers()
        // containsAll checks both names whatever their order on screen.
        assertEquals(true, app.texts().containsAll(listOf("Иванов И.И.", "Петров П.П.")))
        signIn(users, "pass12")
        app.waitUntil("the main area") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
        // A restart after signing in lands straight in the main area.
        startPastSplash()
        app.waitUntil("the main area after a restart") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
    }

    @Test
    fun aWrongPasswordMarksTheField() {
        signIn(startWithLocalUsers(), "wrong1")
        val field = app.activity.findViewById<View>(R.id.loginPasswordEditText)!!
        val error = ContextCompat.getDrawable(app.activity, R.drawable.default_state_error)!!.constantState
        app.waitUntil("the field marked") { field.background?.constantState == error }
        // Besides the marked field, a wrong password must never reach the main area.
        assertEquals(null, app.view<View>(R.id.root_flow_bottom_navigation))
    }

    /** The system's language changed, the screen is made anew in it. */
    @Test
    fun aLanguageChangeRecreatesTheScreen() {
        // start returns the activity, which is kept so it can be checked after the broadcast.
        val first = app.start()
        // The default locale is switched first, so the broadcast reports an actual change.
        Locale.setDefault(Locale.ENGLISH)
        first.sendBroadcast(Intent(Intent.ACTION_LOCALE_CHANGED))
        app.idle()
        // The first instance being destroyed shows the screen was rebuilt rather than kept.
        assertTrue(first.isDestroyed)
    }
}
