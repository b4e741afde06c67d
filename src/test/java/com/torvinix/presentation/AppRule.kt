package com.torvinix.presentation

import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.opengl.GLSurfaceView
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.torvinix.data.models.searchModels.ModelRef
import com.torvinix.data.storage.database.entity.AttributeInfoEntity
import com.torvinix.presentation.ui.AppActivity
import com.torvinix.presentation.ui.rooms.detail.cce.CCEView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import toothpick.Toothpick
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Does the host's part for a test: starts AppActivity in the App that Robolectric created, runs the
 * main looper, and moves Rx's computation clock (delays, debounces) by hand. The io threads are
 * real, so [waitUntil] polls.
 */
class AppRule : ExternalResource() {

    private val clock = TestScheduler()
    lateinit var activity: AppActivity
    private var controller: ActivityController<AppActivity>? = null

    /**
     * A device has its id before the app starts (App reads it in onCreate), so test classes load
     * the App lazily (@LazyApplication) and this sets the id first. It also has its camera: one back
     * camera for CameraView's Camera1 engine, with the recording profile the engine reads on opening.
     */
    override fun before() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "3f2a9c7d51e08b64")
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
            30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 1_000_000, 30,
            640, 480, MediaRecorder.AudioEncoder.AAC, 96_000, 44_100, 1))
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    override fun after() {
        // The activity ends with the test, so its screens stop listening before the next one starts.
        controller?.pause()?.stop()?.destroy()
        RxJavaPlugins.reset()
        // Toothpick's scopes are static and outlive the App of one test.
        Toothpick.reset()
        // So is Material's snackbar queue: this test's last snackbar, its timeout dropped with the
        // looper's queue, would stay current and hold the next test's snackbars back.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    fun start(): AppActivity {
        // A start again ends the activity started before, as a test's end does the last.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(AppActivity::class.java).setup()
        activity = controller!!.get()
        idle()
        return activity
    }

    /** The device turned: the activity is made anew from its saved state. */
    fun recreate() {
        controller!!.recreate()
        activity = controller!!.get()
        idle()
    }

    /** Starts the app past its splash and signs in as the first local user listed, with [password]. */
    fun startAndSignIn(password: String) {
        start()
        idle(5_000)
        waitUntil("the local users") { (view<RecyclerView>(R.id.usersRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        idle()
        view<RecyclerView>(R.id.usersRecyclerView)!!.getChildAt(0).performClick()
        view<TextView>(R.id.loginPasswordEditText)!!.text = password
        view<TextView>(R.id.signInButton)!!.performClick()
        waitUntil("the main area") { view<View>(R.id.root_flow_bottom_navigation) != null }
    }

    /** Lets [millis] pass on the computation clock, then runs what the main looper has. */
    fun idle(millis: Long = 0) {
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            idle(100)
        }
    }

    /** The texts on screen, depth first, of the views that are shown. */
    fun texts(view: View = activity.window.decorView): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> view(id: Int): T? = activity.findViewById<T>(id)?.takeIf { it.isShown }

    /** What the app's own scopes hold, e.g. a DAO or a settings provider. */
    fun <T> instance(type: Class<T>): T {
        RuntimeEnvironment.getApplication()
        return Toothpick.openScopes("app module scope", "data module scope").getInstance(type)
    }

    /** Room refuses the main thread, which is the test's thread here. */
    fun inBackground(work: () -> Unit) {
        val thread = Thread(work)
        var failure: Throwable? = null
        thread.setUncaughtExceptionHandler { _, e -> failure = e }
        thread.start()
        thread.join()
        failure?.let { throw it }
    }

    /** Taps the item [itemId] of the bottom navigation [navId]. */
    fun tab(navId: Int, itemId: Int) {
        fun items(view: View): List<BottomNavigationItemView> = when (view) {
            is BottomNavigationItemView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { items(view.getChildAt(it)) }
            else -> emptyList()
        }
        items(view(navId)!!).first { it.itemData.itemId == itemId }.performClick()
        idle()
    }

    /**
     * The device's part once the engine's view is laid out in [container]: its GL surface comes up
     * (created, sized to the view, a frame drawn) on the view's GL thread, as GLSurfaceView does on
     * a device, and is resized with the view; Robolectric has no GL surface.
     */
    fun surfaceUp(container: Int) {
        val engineView = { view<ViewGroup>(container)?.let { c -> (0 until c.childCount).map(c::getChildAt) }?.filterIsInstance<CCEView>()?.firstOrNull() }
        waitUntil("the engine's view") { (engineView()?.width ?: 0) > 0 }
        surfaceUp(engineView()!!)
    }

    /** The same for the GL preview that the camera view [camera] lays out, once it has a size. */
    fun cameraSurfaceUp(camera: View) {
        fun glView(view: View): GLSurfaceView? = when (view) {
            is GLSurfaceView -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { glView(view.getChildAt(it)) }
            else -> null
        }
        waitUntil("the camera's preview") { (glView(camera)?.width ?: 0) > 0 }
        surfaceUp(glView(camera)!!)
    }

    private fun surfaceUp(view: GLSurfaceView) {
        val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer").apply { isAccessible = true }.get(view) as GLSurfaceView.Renderer
        val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        val done = CountDownLatch(1)
        view.queueEvent {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl, view.width, view.height)
            renderer.onDrawFrame(gl)
            done.countDown()
        }
        done.await()
        // Later, the surface follows the view's size.
        view.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                view.queueEvent { renderer.onSurfaceChanged(gl, right - left, bottom - top) }
            }
        }
        idle()
    }
}

/** A reference attribute of [objectId] to [refId], as a sync leaves it. */
fun ref(objectId: String, attributeId: String, refId: String, name: String = "") =
    AttributeInfoEntity(attributeId, objectId, "", 8, valueModelRef = ModelRef(refId, name, null), referencedObjectId = refId)
