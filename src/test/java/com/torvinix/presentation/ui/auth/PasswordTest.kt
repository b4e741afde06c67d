package com.torvinix.presentation.ui.auth

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Setting a user's first device password on the local sign-in screen (J9). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PasswordTest {

    @get:Rule
    val app = AppRule()

    /** One synchronized user without a device password, chosen in the list. */
    private fun chooseUserWithoutPassword() {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        app.inBackground { objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID)) }
        app.start()
        app.idle(5_000)
        app.waitUntil("the local user") { app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount == 1 }
        app.idle()
        app.view<RecyclerView>(R.id.usersRecyclerView)!!.getChildAt(0).performClick()
        app.idle()
        assertNotNull("the create-password panel", app.view<View>(R.id.createPasswordContainer))
    }

    private fun saveNewPassword(password: String) {
        app.view<TextView>(R.id.newPasswordEditText)!!.text = password
        app.view<TextView>(R.id.repeatNewPasswordEditText)!!.text = password
        app.view<TextView>(R.id.saveNewPasswordButton)!!.performClick()
    }

    @Test
    fun aNewPasswordIsSavedAndThenSignsIn() {
        chooseUserWithoutPassword()
        saveNewPassword("abc123")
        app.waitUntil("the sign-in panel") { app.view<View>(R.id.signInContainer) != null }

        app.view<TextView>(R.id.loginPasswordEditText)!!.text = "abc123"
        app.view<TextView>(R.id.signInButton)!!.performClick()
        app.waitUntil("the main area") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
    }

    @Test
    fun aNewPasswordWithoutADigitIsRefusedWithTheFieldMarked() {
        chooseUserWithoutPassword()
        saveNewPassword("abcdef")

        val field = app.activity.findViewById<View>(R.id.newPasswordEditText)!!
        val error = ContextCompat.getDrawable(app.activity, R.drawable.default_state_error)!!.constantState
        app.waitUntil("the field marked") { field.background?.constantState == error }
        assertNotNull(app.view<View>(R.id.createPasswordContainer))
        assertEquals(null, app.view<View>(R.id.signInContainer))
    }
}
