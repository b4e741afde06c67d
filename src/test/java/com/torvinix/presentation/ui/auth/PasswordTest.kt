/*
 * Drives the local sign-in screen through the AppRule under Robolectric. Each test stores a server
 * path and seeds an executor object through the DAO inside a background block, and only then
 * starts the app, so the user list has a row to show. A user without a device-password attribute
 * gets the create-password panel. A user whose password is already stored, encrypted by
 * PasswordEncrypt, goes through the change-password panel instead. Acceptance shows as the main
 * area's bottom navigation appearing; refusal shows as a field's background turning into the error
 * drawable.
 */
package com.torvinix.presentation.ui.auth

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Setting a user's first device password, and changing it, on the local sign-in screen. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PasswordTest {

    @get:Rule
    val app = AppRule()

    /** One synchronized user without a device password, chosen in the list. */
    private fun chooseUserWithoutPassword() {
        // Without a saved server path the start shows the endpoint screen (see StartChainTest), so
        // the path is set before the app starts.
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        // The object has no password attribute, and that is what makes choosing it open the
        // create-password panel.
        app.inBackground { objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID)) }
        app.start()
        app.idle(5_000)
        // The wait ends only when the adapter holds exactly the one seeded user.
        app.waitUntil("the local user") { app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount == 1 }
        app.idle()
        // Clicking child 0 is enough because the list has a single row.
        app.view<RecyclerView>(R.id.usersRecyclerView)!!.getChildAt(0).performClick()
        app.idle()
        // With no stored password, choosing the user must open the create panel rather than
        // sign-in.
        assertNotNull("the create-password panel", app.view<View>(R.id.createPasswordContainer))
    }

    /**
     * Both fields get the same text, so a refusal can only come from the password's own rules and
     * never from a mismatch.
     */
    private fun saveNewPassword(password: String) {
        app.view<TextView>(R.id.newPasswordEditText)!!.text = password
        app.view<TextView>(R.id.repeatNewPasswordEditText)!!.text = password
        app.view<TextView>(R.id.saveNewPasswordButton)!!.performClick()
    }

    @Test
    fun aNewPasswordIsSavedAndThenSignsIn() {
        chooseUserWithoutPassword()
        saveNewPassword("abc123")
        // After a successful save, the screen gives way to the sign-in panel for the same user.
        app.waitUntil("the sign-in panel") { app.view<View>(R.id.signInContainer) != null }

        // The user had no password before, so signing in with the one just saved proves it was
        // stored.
        app.view<TextView>(R.id.loginPasswordEditText)!!.text = "abc123"
        app.view<TextView>(R.id.signInButton)!!.performClick()
        app.waitUntil("the main area") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
    }

    @Test
    fun aNewPasswordWithoutADigitIsRefusedWithTheFieldMarked() {
        chooseUserWithoutPassword()
        // "abc123" is accepted in the test above, so a letters-only password isolates the missing
        // digit as the cause of refusal.
        saveNewPassword("abcdef")

        val field = app.activity.findViewById<View>(R.id.newPasswordEditText)!!
        // Drawables are compared by constantState because each getDrawable call may return a new
        // instance that shares the same state.
        val error = ContextCompat.getDrawable(app.activity, R.drawable.default_state_error)!!.constantState
        app.waitUntil("the field marked") { field.background?.constantState == error }
        // Refusal keeps the create panel open and never brings up sign-in.
        assertNotNull(app.view<View>(R.id.createPasswordContainer))
        assertEquals(null, app.view<View>(R.id.signInContainer))

        // Cancel leaves the password unset and goes back to the sign-in panel.
        app.view<View>(R.id.cancelCreatePasswordButton)!!.performClick()
        app.waitUntil("the sign-in panel") { app.view<View>(R.id.signInContainer) != null }
    }

    /**
     * True when the field's background shares the error drawable's constant state; a null
     * background counts as unmarked.
     */
    private fun marked(field: Int): Boolean =
        app.activity.findViewById<View>(field)!!.background?.constantState ==
            ContextCompat.getDrawable(app.activity, R.drawable.default_state_error)!!.constantState

    /**
     * The new value goes into both the change field and its repeat, so only the old-password check
     * and the rules can refuse it.
     */
    private fun changePassword(old: String, new: String) {
        app.view<TextView>(R.id.oldPasswordEditText)!!.text = old
        app.view<TextView>(R.id.changePasswordEditText)!!.text = new
        app.view<TextView>(R.id.repeatChangePasswordEditText)!!.text = new
        app.view<TextView>(R.id.saveChangePasswordButton)!!.performClick()
    }

    /** A user with a password changes it: the old one must match, the new one keep the rules; then the new one signs in. */
    @Test
    fun aPasswordIsChangedOnlyWithTheOldOneAndByTheRules() {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        // The attribute stores the password as PasswordEncrypt encrypts it, so the app sees a user
        // who already has "pass12".
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
        }
        app.start()
        app.idle(5_000)
        app.waitUntil("the local user") { app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount == 1 }
        app.idle()
        app.view<RecyclerView>(R.id.usersRecyclerView)!!.getChildAt(0).performClick()
        app.idle()
        // Because a password is set, this flow uses the change button rather than the create
        // panel.
        app.view<View>(R.id.changePasswordButton)!!.performClick()

        // Wrong old password with a valid new one: only the old field should end up marked.
        changePassword("wrong1", "new123")
        app.waitUntil("the old password marked") { marked(R.id.oldPasswordEditText) }
        // Right old password, but the new one lacks a digit: now the new field is marked and the
        // change panel stays.
        changePassword("pass12", "newabc")
        app.waitUntil("the new password marked") { marked(R.id.changePasswordEditText) }
        assertNotNull(app.view<View>(R.id.changePasswordContainer))

        // Both right: the change is saved, sign-in returns, and the new password then reaches the
        // main area.
        changePassword("pass12", "new123")
        app.waitUntil("the sign-in panel") { app.view<View>(R.id.signInContainer) != null }
        app.view<TextView>(R.id.loginPasswordEditText)!!.text = "new123"
        app.view<TextView>(R.id.signInButton)!!.performClick()
        app.waitUntil("the main area") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
    }
}
