/*
 * Hosts the authorization flow screen. It plays a logo animation, waits five seconds, then reveals
 * the auth form. After that it either posts a system message when no server path is stored or
 * pushes the sign-in navigation when local authorization is on. A tablet settings popup feeds
 * button clicks and wifi log events into two relays, which the view interface exposes as
 * clickMenuEvent and logEvent. The wifi receiver callback uses two fields that the popup sets to
 * choose which LogCallback to emit, then passes every state on to the popup.
 */
package com.torvinix.presentation.ui.auth

import android.graphics.drawable.AnimatedVectorDrawable
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Slide
import androidx.transition.TransitionManager

import com.jakewharton.rxrelay2.PublishRelay
import com.dorvono.cce.CCELib
import com.torvinix.data.service.auth.AuthorizationLocalUserService
import com.torvinix.data.service.auth.setting.PrefsSettingConnectionService
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.data.toothpick.qualifier.SysId
import com.torvinix.domain.entity.wifiNetwork.WifiConnectionStatus
import com.torvinix.domain.interactor.auth.AuthorizationUserInteractor
import com.torvinix.domain.interactor.auth.setting.SettingConnectionInteractor
import com.torvinix.domain.repository.auth.AuthorizationRepository
import com.torvinix.domain.repository.auth.setting.SettingConnectionRepository
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.auth.AuthFlowPresenter
import com.torvinix.presentation.presention.auth.AuthFlowView
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.system.wifiactions.WifiActionRelay
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.ui.popup.LogCallback
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.ui.popup.TabletSettingsPopup
import com.torvinix.presentation.utils.BrightnessProvider
import com.torvinix.presentation.utils.FlashlightProvider

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import timber.log.Timber

import toothpick.Scope
import toothpick.config.Module

class FlowAuthFragment : MviBaseFlowFragment<AuthFlowView, AuthFlowPresenter>(), AuthFlowView {

    @Inject
    lateinit var appPrefs: AppPrefsProvider
    @Inject
    lateinit var nextScreenAction: NavigationActionRelay
    @Inject
    lateinit var brightnessProvider: BrightnessProvider
    @Inject
    lateinit var flashlightProvider: FlashlightProvider
    @Inject
    lateinit var wifiManager: WifiManager
    @Inject
    lateinit var wifiReceiver: WifiReceiver
    @Inject
    lateinit var wifiActionRelay: WifiActionRelay
    @Inject
    lateinit var systemMessage: SystemMessage

    @Inject
    lateinit var settingPrefs: SettingConnectionPrefsProvider

    /**
     * Name of the network the user asked to join from the popup. The popup callback sets it; it is
     * cleared on any CONNECTED status, or after a connect error for that same network has been
     * reported.
     */
    private var networkNameToConnectByUser: String? = null
    /**
     * The popup sets this when the user disconnects. The wifi callback resets it to false on every
     * FAILED, BLOCKED or DISCONNECTED status.
     */
    private var disconnectByUser = false

    /**
     * Built lazily because requireContext needs an attached fragment; it is first touched in
     * onViewCreated. Its button clicks and log callbacks are pushed into the two relays below.
     */
    private val popupMenu by lazy {
        TabletSettingsPopup(
            context = requireContext(),
            wifiManager = wifiManager,
            flashlightProvider = flashlightProvider,
            brightnessProvider = brightnessProvider,
            isAdminFlow = true,
            onButtonClick =  { popupButtonRelay.accept(it) },
            logCallback = { logRelay.accept(it) }
        )
    }
    /**
     * Tablet id string resolved from the DI scope under the SysId qualifier name. It is looked up
     * only when the about dialog is first built.
     */
    private val systemTabletUUID by lazy {
        scope.getInstance(
            String::class.java,
            SysId::class.java.name
        )
    }
    /**
     * PublishRelay is hot, so popup events accepted before anything subscribes to clickMenuEvent
     * or logEvent are dropped.
     */
    internal val popupButtonRelay: PublishRelay<PopupButtonType> =
        PublishRelay.create<PopupButtonType>()
    internal val logRelay = PublishRelay.create<LogCallback>()

    /**
     * ABOUT_TABLET and CLOSE_APP are handled here as side effects, but every button type,
     * including those two, is still passed downstream unchanged.
     */
    override fun clickMenuEvent(): Observable<PopupButtonType> =
        popupButtonRelay
            .hide()
            .doOnNext {
                when(it){
                    PopupButtonType.ABOUT_TABLET -> showDialog()
                    // Finishes the activity and also removes its task from the recents list.
                    PopupButtonType.CLOSE_APP -> requireActivity().finishAndRemoveTask()
                }
            }
            .map { it }

    override fun logEvent(): Observable<LogCallback> = logRelay.hide()

    override fun createPresenter(): AuthFlowPresenter {
        return scope.getInstance(AuthFlowPresenter::class.java)
    }

    override val layoutRes: Int get() {
        return R.layout.fragment_flow_auth
    }

    override fun getNavHostId() = R.id.authNavHostFragment

    /**
     * Binds the local authorization and prefs-backed connection-setting services as singletons in
     * this fragment's scope. The interactors resolve against them, and super.installModules runs
     * only after these bindings exist.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(AuthorizationRepository::class.java)
                    .to(AuthorizationLocalUserService::class.java)
                    .singleton()
                bind(AuthorizationUserInteractor::class.java)
                    .to(AuthorizationUserInteractor::class.java)
                    .singleton()

                bind(SettingConnectionRepository::class.java)
                    .to(PrefsSettingConnectionService::class.java)
                    .singleton()
                bind(SettingConnectionInteractor::class.java)
                    .singleton()
            }
        })
        super.installModules(scope)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Fills the license string with two fixed names and the date string from getDate.
        requireView().findViewById<TextView>(R.id.licenseView).text =
            getString(
                R.string.license,
                "Example Group",
                "EXAMPLECORP",
               getDate()
            )

        animationLogoToStartApp()

        requireView().findViewById<ImageView>(R.id.authMenuButton).setOnClickListener {
            popupMenu.showPopupWindow(requireView().findViewById<ImageView>(R.id.authMenuButton))
        }
        // Turns status delivery back on for the injected receiver each time a view is created.
        wifiReceiver.dontSendStatuses = false
        popupMenu.networkNameToConnectByUser = {
            networkNameToConnectByUser = it
        }
        popupMenu.disconnectByUser = {
            disconnectByUser = it
        }
        wifiReceiver.setOnWifiStateChanged { state, networkName ->
            when(state) {
                WifiConnectionStatus.CONNECTED -> {
                    // A successful connection to any network clears a pending user request, not
                    // only a connection to the requested network.
                    if (!networkNameToConnectByUser.isNullOrEmpty())
                        networkNameToConnectByUser = null
                    logRelay.accept(LogCallback.Connected(networkName))
                }
                WifiConnectionStatus.FAILED,
                WifiConnectionStatus.BLOCKED,
                WifiConnectionStatus.DISCONNECTED -> {

                    if (disconnectByUser)
                        disconnectByUser = false

                    // Example: the user asked for "Office". A DISCONNECTED status for "Guest"
                    // emits Disconnected("Guest"). A FAILED status for "Office" emits
                    // ErrorWhileConnectingByUser("Office", true) and clears the pending name, so a
                    // later drop of "Office" counts as a plain disconnect.
                    if (networkNameToConnectByUser.isNullOrEmpty() || networkName != networkNameToConnectByUser) {
                        Timber.e("Wifi disconnected")
                        logRelay.accept(
                            LogCallback.Disconnected(
                                networkName
                            )
                        )
                    }else {

                        logRelay.accept(
                            LogCallback.ErrorWhileConnectingByUser(
                                networkName,
                                WifiConnectionStatus.FAILED == state
                            )
                        )
                        networkNameToConnectByUser = null
                    }
                }
            }


            // Runs after the log event for every state, so the popup sees each status change as
            // well.
            popupMenu.onWifiStateChanged(state, networkName)
        }
    }

    /**
     * Parses the fixed string "01012050" with the pattern ddMMyyyy and reformats it, giving
     * 01.01.2050 every time.
     */
    private fun getDate() : String{
        val format1 = SimpleDateFormat("ddMMyyyy", Locale.getDefault())
        val dt1 = format1.parse("01012050")
        val nextFormat = DateFormat.format("dd.MM.yyyy", dt1).toString()
        return  nextFormat
    }

    // Plays the logo animation, then after five seconds reveals the auth form.
    private fun animationLogoToStartApp() {
        // The empty Completable acts only as a 5000 ms timer on RxJava's default computation
        // scheduler; observeOn moves the reveal back to the main thread. The logo drawable is
        // started right after scheduling, so it animates during the wait. The cast requires the
        // layout to supply an AnimatedVectorDrawable.
        bind(
            Completable.fromAction { }
                .delay(5000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The first delayed transition slides the logo and auth container into view
                    // from the start edge.
                    val changeBounce = Slide(Gravity.START)
                    TransitionManager.beginDelayedTransition(
                        requireView().findViewById<ConstraintLayout>(
                            R.id.formContainer
                        ), changeBounce
                    )
                    requireView().findViewById<ImageView>(R.id.logoImageView).visibility =
                        View.VISIBLE
                    requireView().findViewById<FrameLayout>(R.id.authFragmentContainerFrame).visibility =
                        View.VISIBLE

                    // The bigPadding dimension is converted to whole pixels and applied to all
                    // four sides of the animated image.
                    val marginSmall = resources.getDimension(R.dimen.bigPadding).toInt()

                    // The second delayed transition uses the default transition, which animates
                    // the padding change and the background swap that follow.
                    TransitionManager.beginDelayedTransition(
                        requireView().findViewById<ConstraintLayout>(
                            R.id.formContainer
                        )
                    )
                    requireView().findViewById<ImageView>(R.id.animateImageView).setPadding(
                        marginSmall,
                        marginSmall,
                        marginSmall,
                        marginSmall
                    )
                    requireView().findViewById<ImageView>(R.id.animateImageView).setImageDrawable(
                        activity?.getDrawable(
                            R.drawable.auth_background_vector
                        )
                    )
                    requireView().findViewById<TextView>(R.id.licenseView).visibility =
                        View.GONE
                    requireView().findViewById<ImageView>(R.id.authMenuButton).visible = true
                    requireView().findViewById<ImageView>(R.id.animateImageView).visibility =
                        View.VISIBLE
                    // An empty stored server path only posts a message; the flow still goes on to
                    // the sign-in check below.
                    if (settingPrefs.currentServerPath.isEmpty()){
                        val title = getString(R.string.connection_endpoint_to_empty_error)
                        systemMessage.send(
                            title = title
                        )

                    }
                    // When local authorization is enabled, the sign-in action is pushed at the end
                    // of the reveal.
                    if (appPrefs.getLocalAuthorisation()) {
                        nextScreenAction.pushAction(NavigationAction.SignIn)
                    }


                }, {
                    // Errors from the timer chain are logged at info level and the form stays
                    // hidden.
                    Timber.i(it)
                })
        )
        (requireView().findViewById<ImageView>(R.id.animateImageView).drawable as
                AnimatedVectorDrawable).start()
    }
    /**
     * Shows the tablet id with newlines removed and a fixed version string, then appends the CCE
     * library version on a new line. The cancel button has no listener, so it just closes the
     * dialog.
     */
    private fun showDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.about_tablet))
            .setMessage(
                getString(
                    R.string.tablet_info,
                    systemTabletUUID.replace(
                        "\n", ""
                    ),
                    "1.0.6327"
                ) + "\n" + "CCE version: " + CCELib.versionString()
            )
            .setPositiveButton(R.string.cancel_text, null)
            .create()
            .show()

    }
}
