/*
 * Hosts the main navigation fragment as a Mosby MVI view. Lifecycle and system events go into
 * relays that the presenter, taken from the Toothpick scope, subscribes to, and render() turns
 * each AppViewState into a toast, snackbar, progress dialog or recreation. onCreate feeds locale
 * broadcasts into those relays, and on builds with Wi-Fi support below API 29 it also feeds Wi-Fi
 * state broadcasts. It then binds the photo holder and a locale gateway into the shared scope. The
 * Cicerone navigator is attached in onResumeFragments and removed in onPause, and each pause makes
 * the next resume emit a restore intent.
 */
package com.torvinix.presentation.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.navigation.Navigation

import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.mosby3.mvi.MviActivity
import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.service.LangChangesProvider
import com.torvinix.data.storage.prefs.NetworkPrefsProvider
import com.torvinix.domain.entity.app.AppViewState
import com.torvinix.domain.repository.LangChangesGateway
import com.torvinix.presentation.BuildConfig
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.app.AppPresenter
import com.torvinix.presentation.presention.app.AppView
import com.torvinix.presentation.system.navigation.NavigationController
import com.torvinix.presentation.system.navigation.Navigator
import com.torvinix.presentation.ui.auth.WifiReceiver
import com.torvinix.presentation.ui.base.BackPressedHandler
import com.torvinix.presentation.ui.base.ProgressDialogFragment
import com.torvinix.presentation.ui.popup.LogCallback
import com.torvinix.presentation.ui.rooms.PhotoScreenHolder
import com.torvinix.presentation.ui.rooms.detail.PhotoScreenHolderActivity

import io.reactivex.Observable

import java.io.File
import java.util.Locale

import javax.inject.Inject

import ru.terrakok.cicerone.NavigatorHolder

import toothpick.Scope
import toothpick.Toothpick
import toothpick.config.Module

class AppActivity : MviActivity<AppView, AppPresenter>(), AppView {

    companion object {
        private const val DIALOG_TAG = "dialog fragment"
    }

    /**
     * Created and registered at most once per instance in onCreate, then unregistered and cleared
     * in onDestroy.
     */
    private var langReceiver: BroadcastReceiver? = null

    @Inject
    lateinit var navigationHolder: NavigatorHolder

    lateinit var photoScreenHolder: PhotoScreenHolder

    /**
     * Set by onPause and read by onResume, so the first resume after creation emits nothing, while
     * a pause followed by a resume emits exactly one restore.
     */
    private var restoringState = false

    @Inject
    lateinit var wifiManager: WifiManager

    @Inject
    lateinit var wifiReceiver: WifiReceiver

    /**
     * Toothpick returns the same scope for the same name while it is open, so bindings installed
     * here are visible to other code that opens this name.
     */
    private val scope = Toothpick.openScope("app module scope")

    private val appPrefsProvider: NetworkPrefsProvider by lazy {
        scope.getInstance(NetworkPrefsProvider::class.java)
    }

    //region MVI
    private val restoreIntent = PublishRelay.create<Unit>()
    override fun restore(): Observable<Unit> = restoreIntent.hide()

    /**
     * A BehaviorRelay replays the last locale to late subscribers of the gateway, but it holds
     * nothing until the first locale broadcast arrives.
     */
    private val langChangesRelay = BehaviorRelay.create<Locale>()
    private val refreshIntent = PublishRelay.create<Unit>()
    override fun refresh(): Observable<Unit> = refreshIntent.hide()

    private val logRelay = PublishRelay.create<LogCallback>()
    override fun wifiAtStartApp(): Observable<LogCallback> = logRelay.hide()

    private val autoDisableFlashlightRelay = PublishRelay.create<Unit>()
    override fun autoDisableFlashlight(): Observable<Unit> = autoDisableFlashlightRelay.hide()

    private fun getNavigatorController() = NavigationController(
        Navigation.findNavController(this, R.id.mainNavHostFragment))

    private fun getNavigator() = Navigator(getNavigatorController())

    override fun createPresenter(): AppPresenter =
        scope.getInstance(AppPresenter::class.java)

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before injection and super.onCreate, so a locale change during the rest of
        // creation is still captured.
        if (langReceiver == null) {
            langReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    langChangesRelay.accept(Locale.getDefault())
                }
            }
            val filter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
            registerReceiver(langReceiver, filter)
        }
        // Fields are injected before anything below reads wifiManager or wifiReceiver.
        Toothpick.inject(this, scope)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app)

        if (BuildConfig.NEED_EXPORT) {
            exportDb()
        }

        photoScreenHolder = PhotoScreenHolderActivity(this)
        // These bindings are installed only after this activity exists, because the photo holder
        // wraps this instance and the gateway wraps this relay.
        scope.installModules(object : Module() {
            init {
                bind(PhotoScreenHolder::class.java).toInstance(photoScreenHolder)
                bind(LangChangesGateway::class.java).toInstance(LangChangesProvider(langChangesRelay))
            }
        })

        // This condition must stay identical to the one in onDestroy, since unregistering a
        // receiver that was never registered throws.
        if (BuildConfig.USE_WIFI && Build.VERSION.SDK_INT < 29) {
            val intentFilter = IntentFilter().apply { addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION) }
            registerReceiver(wifiReceiver, intentFilter)

            // A networkId of -1 means Wi-Fi is switched on but not associated with any network,
            // which is reported once at startup.
            if (wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId == -1) {
                logRelay.accept(LogCallback.WifiAlreadyEnabledWithoutConnection)
            }
            wifiReceiver.setWifiAlreadyConnected { name -> logRelay.accept(LogCallback.AlreadyConnected(name)) }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // A null base context throws here, and the activity then runs with resources configured
        // for the current default locale.
        super.attachBaseContext(applySelectedAppLanguage(newBase!!))
    }

    private fun exportDb() {
        val dbFileCopy = File(getExternalFilesDir(null), "database.db")

        // File.copyTo throws when the target already exists, so the export happens only once and
        // only after a successful sync.
        if (!dbFileCopy.exists()) {
            if (appPrefsProvider.lastSyncSuccess) {
                val databasePath = getDatabasePath("database")
                val databaseFile = File(getExternalFilesDir(null), "database.db")
                databasePath.copyTo(databaseFile)
                // Room keeps the newest pages in the write-ahead log beside the file, which the copy takes along.
                File("$databasePath-wal").takeIf { it.exists() }?.copyTo(File("$databaseFile-wal"))
            }
        }
    }

    private fun applySelectedAppLanguage(context: Context): Context {
        val locale = Locale.getDefault()

        val configuration = Configuration(context.resources.configuration)

        Locale.setDefault(locale)
        configuration.setLocale(locale)

        return context.createConfigurationContext(configuration)
    }

    /**
     * A langChanged state recreates the activity so attachBaseContext rebuilds resources for the
     * new locale, and the render branch below still runs on this instance.
     */
    override fun render(state: AppViewState) {
        if (state.langChanged) recreate()

        when (state.render) {
            AppViewState.Render.RESTORE -> {
                showProgress(state.progress)
            }
            AppViewState.Render.TOAST -> {
                // A TOAST state is expected to carry a non-null message, and a null one throws.
                showToast(state.toast!!)
            }
            AppViewState.Render.SNACK_BAR -> {
                showSnackbar(state.snackBar)
            }
            AppViewState.Render.PROGRESS -> {
                showProgress(state.progress)
            }
        }
        // Each non-NONE render is followed by a refresh intent, which gives the presenter a chance
        // to move past the one-shot toast, snackbar or progress state.
        if (state.render != AppViewState.Render.NONE) refreshIntent.accept(Unit)
    }

    private fun showToast(message: String) {
        if (message.isNotBlank()) {
            val toast = Toast(this)
            val view = layoutInflater.inflate(R.layout.toast_lauout, null) as TextView
            // The newline and two spaces pad the text inside the inflated TextView, so "Saved"
            // shows with blank lines above and below it.
            view.text = "\n  " + message + "  \n"

            // Both offsets use marginBig, pushing the toast inward from the top and end edges by
            // the same amount.
            toast.setGravity(
                Gravity.TOP.or(Gravity.END),
                resources.getDimension(R.dimen.marginBig).toInt(),
                resources.getDimension(R.dimen.marginBig).toInt()
            )
            toast.duration = Toast.LENGTH_LONG
            toast.view = view
            toast.show()
        }
    }

    private fun showSnackbar(
        message: String
    ) {
        // The snackbar is always built but shown only for non-blank text, and it expects
        // rootLayout to be a CoordinatorLayout.
        val snackbar = Snackbar
            .make(findViewById<CoordinatorLayout>(R.id.rootLayout), message, Snackbar.LENGTH_LONG)

        val snackBarView = snackbar.view

        val parentParam = snackBarView.layoutParams as CoordinatorLayout.LayoutParams

        val textView = snackBarView.findViewById(R.id.snackbar_text) as TextView
        // Multi-line is allowed so long messages wrap instead of being cut off.
        textView.isSingleLine = false

        // Top-end gravity mirrors the toast's position.
        parentParam.gravity = Gravity.TOP or Gravity.END
        parentParam.marginEnd = snackBarView.resources.getDimension(R.dimen.marginBig).toInt()
        parentParam.bottomMargin = snackBarView.resources.getDimension(R.dimen.marginBig).toInt()

        snackBarView.layoutParams = parentParam
        if (message.isNotBlank()) snackbar.show()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // A fresh NavigationController is built on every attach, so it always wraps the current
        // NavController.
        navigationHolder.setNavigator(getNavigator())
    }

    override fun onResume() {
        super.onResume()
        if (restoringState) {
            restoreIntent.accept(Unit)
        }
        restoringState = false
    }

    override fun onPause() {
        navigationHolder.removeNavigator()
        // While paused, no navigator is attached to the holder until the next onResumeFragments.
        restoringState = true

        // Emitted on every pause, so the presenter can switch the flashlight off whenever the
        // screen leaves the foreground.
        autoDisableFlashlightRelay.accept(Unit)
        super.onPause()
    }

    private fun showProgress(visible: Boolean) {
        // The tag is used to look up the existing dialog, so repeated progress renders never stack
        // dialogs.
        val fragment = supportFragmentManager.findFragmentByTag(DIALOG_TAG)
        if (fragment != null && !visible) {
            (fragment as ProgressDialogFragment).dismissAllowingStateLoss()
            // Pending transactions are run immediately, so the next lookup by tag already sees the
            // dialog's removal or addition.
            supportFragmentManager.executePendingTransactions()
        } else if (fragment == null && visible) {
            val progressDialog = ProgressDialogFragment()
            progressDialog.show(supportFragmentManager, DIALOG_TAG)
            supportFragmentManager.executePendingTransactions()
        }
    }

    override fun onBackPressed() {
        when {
            // An open photo overlay takes priority and is closed before any fragment sees the back
            // press.
            photoScreenHolder.getPhotoOpened() -> photoScreenHolder.hidePhoto()
            else -> {
                // Only the first child of the nav host is asked to handle back, and only if it
                // implements BackPressedHandler.
                val fragment = supportFragmentManager
                    .findFragmentById(R.id.mainNavHostFragment)!!
                    .childFragmentManager
                    .fragments
                    .firstOrNull() as? BackPressedHandler

                // When the handler declines, the nav host's back stack is popped, and at the root
                // the press is consumed without finishing the activity.
                if (fragment == null || !fragment.onBackPressed()) {
                    supportFragmentManager
                        .findFragmentById(R.id.mainNavHostFragment)!!
                        .childFragmentManager
                        .popBackStackImmediate()
                }
            }
        }
    }

    override fun onDestroy() {
        langReceiver?.let {
            unregisterReceiver(it)
            langReceiver = null
        }

        if (BuildConfig.USE_WIFI && Build.VERSION.SDK_INT < 29) {
            unregisterReceiver(wifiReceiver)
        }

        super.onDestroy()
    }

    /**
     * Any touch while a view holds focus hides the soft keyboard, and the event is still delivered
     * normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        currentFocus?.let { v ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }
}
