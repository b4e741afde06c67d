/*
 * Root flow screen that hosts the main navigation graph behind a bottom navigation bar, plus a
 * menu button that opens a tablet settings popup. Presses on popup buttons go into a relay and
 * reach the LogOutPresenter through popupAction. CLOSE_APP also ends the task after it has been
 * delivered. The injected brightness, flashlight and Wi-Fi objects are handed to the popup, so
 * injection must be done before the menu is first opened.
 */
package com.torvinix.presentation.ui.root

import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.setupLongText
import com.torvinix.presentation.extension.setupWithNavControllerReselectionDisabled
import com.torvinix.presentation.presention.base.LogOutPresenter
import com.torvinix.presentation.presention.base.LogOutView
import com.torvinix.presentation.ui.base.MviBaseFlowFragment
import com.torvinix.presentation.ui.popup.PopupButtonType
import com.torvinix.presentation.ui.popup.TabletSettingsPopup
import com.torvinix.presentation.utils.BrightnessProvider
import com.torvinix.presentation.utils.FlashlightProvider
import io.reactivex.Observable
import javax.inject.Inject

class RootFlowFragment : MviBaseFlowFragment<LogOutView, LogOutPresenter>(), LogOutView {

    @Inject
    lateinit var brightnessProvider: BrightnessProvider
    @Inject
    lateinit var flashlightProvider: FlashlightProvider
    @Inject
    lateinit var wifiManager: WifiManager

    /**
     * Bridge from the popup's click callback to popupAction. It delivers presses only while
     * something is subscribed.
     */
    internal val popupButtonRelay = PublishRelay.create<PopupButtonType>()

    /**
     * Built lazily on the first menu tap, because it needs requireContext() and the injected
     * lateinit providers, and both must be ready by then.
     */
    private val popupMenu by lazy {
        TabletSettingsPopup(
            context = requireContext(),
            wifiManager = wifiManager,
            flashlightProvider = flashlightProvider,
            brightnessProvider = brightnessProvider,
            isAdminFlow = false,
            onButtonClick = {
                popupButtonRelay.accept(it)
            },
            logCallback = {
            })
    }


    override val layoutRes: Int = R.layout.fragment_flow_root

    override fun getNavHostId(): Int = R.id.rootNavHostFragment

    override fun createPresenter(): LogOutPresenter = scope.getInstance(LogOutPresenter::class.java)

    /**
     * doAfterNext runs after the subscriber has handled each item. The presenter therefore sees
     * CLOSE_APP before finishAndRemoveTask closes the activity and removes its task.
     */
    override fun popupAction(): Observable<PopupButtonType> = popupButtonRelay.hide().doAfterNext {
        if (it == PopupButtonType.CLOSE_APP) {
            requireActivity().finishAndRemoveTask()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The tapped menuButton is also passed as the popup's anchor view.
        requireView().findViewById<ImageView>(R.id.menuButton).setOnClickListener {
            popupMenu.showPopupWindow(requireView().findViewById<ImageView>(R.id.menuButton))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen sets up the long tab labels and
        // navigation wiring again, with reselecting the current tab disabled.
        requireView().findViewById<BottomNavigationView>(R.id.root_flow_bottom_navigation).setupLongText()
        requireView().findViewById<BottomNavigationView>(R.id.root_flow_bottom_navigation).setupWithNavControllerReselectionDisabled(navController)
    }
}
