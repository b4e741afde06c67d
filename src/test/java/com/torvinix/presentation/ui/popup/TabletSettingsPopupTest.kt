/*
 * Tests the tablet settings popup under Robolectric: screen brightness through system settings,
 * the torch through a shadow camera, and which tiles the sign-in screen's admin popup shows. Tests
 * seed a local user straight into the database and sign in through the UI, keeping the
 * ActivityController so a test can pause and resume the activity. Each popup is read from
 * Robolectric's latest popup window, and system state is checked through shadows: the
 * write-settings app op, Settings.System values, started intents and the camera's torch mode.
 */
package com.torvinix.presentation.ui.popup

import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Process
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.service.uuids.EXECUTOR_ENTITY_UUID
import com.torvinix.data.service.uuids.PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.RO_PERMISSION_ATTRIBUTE_UUID
import com.torvinix.data.service.uuids.YES_OIAE_AND_MODEL_OBJECT_UUID
import com.torvinix.data.storage.database.dao.ObjectDao
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.data.storage.database.entity.ObjectEntity
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.presentation.AppRule
import com.torvinix.presentation.R
import com.torvinix.presentation.ui.AppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog

/** The tablet settings popup: brightness, flashlight, Wi-Fi tile. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TabletSettingsPopupTest {

    @get:Rule
    val app = AppRule()

    /**
     * Set only by signIn; a test that skips signIn must not read it, or lateinit throws.
     */
    private lateinit var activity: ActivityController<AppActivity>
    private val context get() = RuntimeEnvironment.getApplication()
    private val system get() = context.contentResolver

    /** A synchronized user with device password "pass12" and the radiation survey admission, then the sign-in. */
    private fun signIn() {
        // The server path is set before any activity is built, here and in the admin test.
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        val objects = app.instance(ObjectDao::class.java)
        // Stored encrypted by the app's own PasswordEncrypt, so the plain text typed at sign-in
        // has to match it.
        val password = app.instance(PasswordEncrypt::class.java).encryptThisString("pass12")
        app.inBackground {
            objects.insert(ObjectEntity(id = "u1", name = "Петров П.П.", entityId = EXECUTOR_ENTITY_UUID))
            objects.insertAttribute(AttributeInfoEntity(PASSWORD_FOR_DEVICE_ACCESS_ATTRIBUTE_UUID, "u1", "", 2, valueString = password))
            // The admission points at YES_OIAE_AND_MODEL_OBJECT_UUID both as valueModelRef and as
            // referencedObjectId.
            objects.insertAttribute(AttributeInfoEntity(RO_PERMISSION_ATTRIBUTE_UUID, "u1", "", 8,
                valueModelRef = ModelRef(YES_OIAE_AND_MODEL_OBJECT_UUID, "Да", null), referencedObjectId = YES_OIAE_AND_MODEL_OBJECT_UUID))
        }
        // As AppRule.startAndSignIn, but keeping the activity's controller, so a test can pause it.
        activity = Robolectric.buildActivity(AppActivity::class.java).setup()
        // setup() has taken the activity through create, start and resume; the controller stays in
        // activity for later pause and resume.
        app.activity = activity.get()
        app.idle(5_000)
        // Exactly one user is awaited, the one seeded above, and its row is tapped next.
        app.waitUntil("the local user") { app.view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount == 1 }
        app.idle()
        app.view<RecyclerView>(R.id.usersRecyclerView)!!.getChildAt(0).performClick()
        app.view<TextView>(R.id.loginPasswordEditText)!!.text = "pass12"
        app.view<TextView>(R.id.signInButton)!!.performClick()
        app.waitUntil("the main area") { app.view<View>(R.id.root_flow_bottom_navigation) != null }
    }

    /** Taps [button] (the root flow's menu or the auth screen's one) and gives the popup's content. */
    private fun openPopup(button: Int = R.id.menuButton): View {
        app.view<View>(button)!!.performClick()
        app.idle()
        // The latest popup window of the app context; !! fails if the tap opened none.
        return shadowOf(context).latestPopupWindow!!.contentView!!
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED denies it.
     */
    private fun allowWriteSettings(allowed: Boolean) =
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        )

    /** Without the write-settings grant the slider asks for it; with it, slider and tile set the system brightness. */
    @Test
    fun brightnessSliderAndAutoTileWriteTheSystemSettingsOnceAllowed() {
        // Manual mode with brightness 100 out of 255: 100 / 255 is 39.2%, shown as 39%.
        Settings.System.putInt(system, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        Settings.System.putInt(system, Settings.System.SCREEN_BRIGHTNESS, 100)
        allowWriteSettings(false)
        signIn()
        val popup = openPopup()
        val slider = popup.findViewById<SeekBar>(R.id.seekBarBrightness)!!
        assertEquals("39%", popup.findViewById<TextView>(R.id.textViewBrightnessPercent)!!.text.toString())

        // A touch on the slider while the grant is denied opens a dialog asking for it.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.idle()
        // The positive button starts the manage write-settings screen for this package's URI.
        val settings = shadowOf(app.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:${context.packageName}", settings.dataString)
        popup.findViewById<View>(R.id.viewAutoBrightness)!!.performClick()
        // Without the grant, the auto tile leaves the mode manual.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(system, Settings.System.SCREEN_BRIGHTNESS_MODE))

        allowWriteSettings(true)
        // With the grant, the slider writes the system value: 200 / 255 is 78.4%, shown as 78%.
        slider.progress = 200
        assertEquals(200, Settings.System.getInt(system, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals("78%", popup.findViewById<TextView>(R.id.textViewBrightnessPercent)!!.text.toString())
        popup.findViewById<View>(R.id.viewAutoBrightness)!!.performClick()
        // Auto mode disables the slider and marks the tile on; the next tap returns to manual.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(system, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertFalse(slider.isEnabled)
        assertEquals(context.getString(R.string.popup_settings_on), popup.findViewById<TextView>(R.id.textViewAutoBrightnessStatus)!!.text.toString())
        popup.findViewById<View>(R.id.viewAutoBrightness)!!.performClick()
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(system, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    /** The lantern tile lights the torch; it goes out when the activity pauses and on logout. */
    @Test
    fun theLanternLightsTheTorchUntilTheAppPausesOrTheUserLogsOut() {
        // A flash feature and camera 0 with flash available give the lantern tile a torch to
        // switch.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val cameras = context.getSystemService(CameraManager::class.java)
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", flash)
        signIn()

        // The tile must be shown before it is tapped.
        openPopup().findViewById<View>(R.id.viewLantern)!!.also { assertTrue(it.isShown) }.performClick()
        app.idle()
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        app.waitUntil("the flashlight message") { context.getString(R.string.flashlight_on) in app.texts() }

        activity.pause()
        // Checked right after pause, with no idle, so the torch goes off during the pause itself.
        assertFalse(shadowOf(cameras).getTorchMode("0"))
        activity.resume()
        app.idle()

        // Each tap opens a fresh popup; the torch is lit again, then logout must turn it off.
        openPopup().findViewById<View>(R.id.viewLantern)!!.performClick()
        app.idle()
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        openPopup().findViewById<View>(R.id.textViewLogout)!!.performClick()
        app.waitUntil("the local sign-in") { app.view<View>(R.id.usersRecyclerView) != null }
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    /** With BuildConfig.USE_WIFI off, the admin popup of the sign-in screen has no Wi-Fi tile. */
    @Test
    fun theAdminPopupHidesTheWifiTileWhileWifiControlIsOff() {
        app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = "http://127.0.0.1:8080/"
        // No sign-in here: the sign-in screen's authMenuButton opens the admin popup.
        app.start()
        app.idle(5_000)
        val popup = openPopup(R.id.authMenuButton)
        assertTrue(popup.findViewById<View>(R.id.textViewSync)!!.isShown)
        // The lantern tile is also hidden here, in a test that sets up no camera flash.
        assertFalse(popup.findViewById<View>(R.id.viewWifi)!!.isShown)
        assertFalse(popup.findViewById<View>(R.id.viewLantern)!!.isShown)
    }
}
