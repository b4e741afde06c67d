/*
 * Builds and drives a settings popup anchored at the top end of the screen, offering brightness,
 * auto-brightness, Wi-Fi and flashlight controls plus action entries whose visibility depends on
 * isAdminFlow. showPopupWindow inflates the layout and wires every control, and it must run before
 * the other helpers can do anything. wifiEnabled, flashlightEnabled, setupBrightness and
 * onWifiStateChanged all read popupWindow and silently skip while it is null. Menu taps go out
 * through onButtonClick, and Wi-Fi toggles through logCallback and the disconnectByUser and
 * networkNameToConnectByUser hooks, while brightness and flashlight changes go straight to their
 * providers. Rx subscriptions on the network list are bound to the delegated DisposablesProvider
 * and cleared when the popup is dismissed.
 */
package com.torvinix.presentation.ui.popup

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.domain.entity.wifiNetwork.WifiConnectionStatus
import com.torvinix.domain.entity.wifiNetwork.WifiNetwork
import com.torvinix.presentation.BuildConfig
import com.torvinix.presentation.R
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider
import com.torvinix.presentation.ui.wifiNetwork.WifiNetworkAdapter
import com.torvinix.presentation.utils.BrightnessProvider
import com.torvinix.presentation.utils.FlashlightProvider
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.editItems
import com.torvinix.presentation.utils.delegate.pressedItems

/**
 * The injected context serves only the permission dialog; popup views are inflated and styled from
 * the anchor view's context instead.
 */
class TabletSettingsPopup(
    private val context: Context,
    private val wifiManager: WifiManager,
    private val flashlightProvider: FlashlightProvider,
    private val brightnessProvider: BrightnessProvider,
    private val isAdminFlow: Boolean,
    private val onButtonClick: (type: PopupButtonType) -> Unit,
    private val logCallback: (callback: LogCallback) -> Unit,
) : DisposablesProvider by DataDisposables() {

    /**
     * Null until the first showPopupWindow call, replaced by a new window on every call, and left
     * set after dismiss.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Created inside showPopupWindow; updateNetworks relies on it being initialised, which holds
     * whenever popupWindow has been set with a content view.
     */
    private lateinit var wifiNetworksAdapter: CompositeDelegateAdapter<WifiNetwork>

    /**
     * Int.MIN_VALUE means no row is highlighted; the adapter gets a property reference, so it
     * reads the current value on each bind rather than a copy taken at construction.
     */
    private var selectedWifiId = Int.MIN_VALUE

    /**
     * Hook called with true when the user switches Wi-Fi off from the popup; defaults to a no-op.
     */
    var disconnectByUser: (Boolean) -> Unit = {}

    /**
     * Hook receiving the SSID of the network the user acted on, called before the WifiManager
     * connect or disconnect request.
     */
    var networkNameToConnectByUser: (String) -> Unit = {}

    /**
     * Built lazily once and reused, so repeated prompts share one dialog; the positive button
     * opens the system write-settings screen for this app's package.
     */
    private val permissionDialog by lazy {
        AlertDialog.Builder(context).setMessage(R.string.popup_brightness_permission)
            .setPositiveButton(R.string.popup_brightness_open_settings) { _, _ ->
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                }.also {
                    ContextCompat.startActivity(context, it, null)
                }
            }
            .setCancelable(true).create()
    }

    /**
     * Inflates a fresh layout on each call, shows it, then wires every control; the order matters
     * because the state helpers find views through popupWindow, which must already hold the
     * window.
     */
    fun showPopupWindow(view: View) {
        @SuppressLint("InflateParams") val root = view.context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE,
        ).let {
            it as LayoutInflater
        }.inflate(R.layout.view_popup, null)
        popupWindow = PopupWindow(
            root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        popupWindow?.apply {
            // Focusable so the popup takes input focus ahead of the screen underneath.
            isFocusable = true
            isTouchable = true
            overlapAnchor = true
        }

        // Placed relative to the window's top end corner: the x offset is the small margin in
        // pixels, the y offset a fixed 150 pixels.
        popupWindow?.showAtLocation(
            view,
            Gravity.TOP or Gravity.END,
            view.resources.getDimensionPixelSize(R.dimen.marginSmall),
            150,
        )

        popupWindow?.apply {
            contentView?.let {
                wifiNetworksAdapter = CompositeDelegateAdapter.Companion.Builder<WifiNetwork>().add(
                    WifiNetworkAdapter(::selectedWifiId),
                ).build()
                it.findViewById<RecyclerView>(R.id.recyclerViewNetworks).adapter =
                    wifiNetworksAdapter
                // A tap on a row only highlights it: the id is stored and the whole list is
                // redrawn so the previous highlight clears.
                wifiNetworksAdapter.actions.pressedItems<WifiNetwork>().subscribe {
                    selectedWifiId = it.networkId
                    wifiNetworksAdapter.notifyDataSetChanged()
                }.bind()
                // An edit action reports the SSID first, then toggles the connection. If the
                // device is connected (networkId other than -1) to this same network, it
                // disconnects; otherwise it asks to enable and connect to the chosen id. For
                // example, when connected to id 3, an edit on id 3 disconnects and an edit on id 5
                // switches to network 5.
                wifiNetworksAdapter.actions.editItems<WifiNetwork>().doOnNext {
                    networkNameToConnectByUser(it.name)
                }.subscribe {
                    if (wifiManager.connectionInfo.networkId != -1) {
                        @Suppress("DEPRECATION")
                        if (wifiManager.connectionInfo.networkId == it.networkId) {
                            wifiManager.disconnect()
                        } else {
                            wifiManager.enableNetwork(it.networkId, true)
                        }
                    } else {
                        wifiManager.enableNetwork(it.networkId, true)
                    }
                }.bind()
                // Paints the Wi-Fi tile from the current adapter state before visibility is
                // decided, so the tile is styled even if it is later hidden.
                wifiEnabled(wifiManager.isWifiEnabled)
                // The admin flow shows the maintenance entries and hides logout and the lantern;
                // the Wi-Fi tile appears only when the build flag USE_WIFI is set and the OS is
                // below Android 10 (Q).
                if (isAdminFlow) {
                    it.findViewById<ConstraintLayout>(R.id.viewWifi).visibility =
                        if (BuildConfig.USE_WIFI && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                    it.findViewById<ConstraintLayout>(R.id.viewLantern).visibility = View.GONE

                    it.findViewById<AppCompatTextView>(R.id.textViewSync).visibility =
                        View.VISIBLE

                    it.findViewById<AppCompatTextView>(R.id.textViewConnectionSettings).visibility =
                        View.VISIBLE

                    it.findViewById<AppCompatTextView>(R.id.textViewJournal).visibility =
                        View.VISIBLE

                    it.findViewById<LinearLayoutCompat>(R.id.buttonClearData).visibility =
                        View.VISIBLE

                    it.findViewById<AppCompatTextView>(R.id.textViewAboutTablet).visibility =
                        View.VISIBLE

                    it.findViewById<View>(R.id.separator).visibility = View.VISIBLE

                    it.findViewById<LinearLayoutCompat>(R.id.buttonExit).visibility = View.VISIBLE

                    it.findViewById<AppCompatTextView>(R.id.textViewLogout).visibility = View.GONE
                } else {
                    it.findViewById<ConstraintLayout>(R.id.viewWifi).visibility = View.GONE

                    it.findViewById<ConstraintLayout>(R.id.viewLantern).visibility =
                        if (flashlightProvider.hasFlashlight()) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                    it.findViewById<LinearLayoutCompat>(R.id.buttonExit).visibility = View.VISIBLE

                    it.findViewById<AppCompatTextView>(R.id.textViewLogout).visibility =
                        View.VISIBLE

                    it.findViewById<View>(R.id.separator).visibility = View.GONE

                    it.findViewById<AppCompatTextView>(R.id.textViewSync).visibility = View.GONE

                    it.findViewById<AppCompatTextView>(R.id.textViewConnectionSettings).visibility =
                        View.GONE

                    it.findViewById<AppCompatTextView>(R.id.textViewJournal).visibility = View.GONE

                    it.findViewById<LinearLayoutCompat>(R.id.buttonClearData).visibility =
                        View.GONE

                    it.findViewById<AppCompatTextView>(R.id.textViewAboutTablet).visibility =
                        View.GONE
                }
                flashlightEnabled(flashlightProvider.isFlashEnabled)
                // Consuming every touch on the root keeps taps on empty popup areas from passing
                // further; child views still handle their own clicks first.
                it.setOnTouchListener { v, event -> true }

                // Runs before the change listener below is attached, so setting the initial
                // progress does not write brightness back to the provider.
                setupBrightness()

                /** Если разрешение на яркость не выдано, то после нажатия на слайдер покажем alertDialog */
                it.findViewById<SeekBar>(R.id.seekBarBrightness)
                    .setOnTouchListener { v, event ->
                        if (brightnessProvider.hasPermission()) {
                            false
                        } else {
                            showPermissionDialog()
                            true
                        }
                    }

                it.findViewById<SeekBar>(R.id.seekBarBrightness)
                    .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: SeekBar,
                            progress: Int,
                            fromUser: Boolean,
                        ) {
                            // fromUser is ignored, so programmatic progress changes made after
                            // this listener exists, such as those from setupBrightness, also write
                            // to the provider. The percent label is recomputed from the provider's
                            // value rather than taken from progress.
                            brightnessProvider.setBrightness(progress)
                            it.findViewById<AppCompatTextView>(R.id.textViewBrightnessPercent).text =
                                "${brightnessToProgress()}%"
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {}
                        override fun onStopTrackingTouch(seekBar: SeekBar) {}
                    })
                // Each menu entry reports its type to the host and closes the popup; the host
                // decides what the action does.
                it.findViewById<Button>(R.id.buttonClose).setOnClickListener {
                    popupWindow?.dismiss()
                }
                it.findViewById<AppCompatTextView>(R.id.textViewSync).setOnClickListener {
                    onButtonClick(PopupButtonType.SYNC)
                    popupWindow?.dismiss()
                }
                it.findViewById<AppCompatTextView>(R.id.textViewConnectionSettings)
                    .setOnClickListener {
                        onButtonClick(PopupButtonType.CONNECTION_SETTINGS)
                        popupWindow?.dismiss()
                    }
                it.findViewById<AppCompatTextView>(R.id.textViewJournal).setOnClickListener {
                    onButtonClick(PopupButtonType.JOURNAL)
                    popupWindow?.dismiss()
                }
                it.findViewById<LinearLayoutCompat>(R.id.buttonClearData).setOnClickListener {
                    onButtonClick(PopupButtonType.CLEAR_DATA)
                    popupWindow?.dismiss()
                }
                it.findViewById<AppCompatTextView>(R.id.textViewAboutTablet).setOnClickListener {
                    onButtonClick(PopupButtonType.ABOUT_TABLET)
                    popupWindow?.dismiss()
                }
                it.findViewById<LinearLayoutCompat>(R.id.buttonExit).setOnClickListener {
                    onButtonClick(PopupButtonType.CLOSE_APP)
                    popupWindow?.dismiss()
                }
                it.findViewById<View>(R.id.viewWifiOnOff).setOnClickListener {
                    // Requests the opposite state and keeps the old one if the request fails. For
                    // example, old true with result true gives false (off), while old true with
                    // result false stays true.
                    val oldState = wifiManager.isWifiEnabled
                    @Suppress("DEPRECATION") val result = wifiManager.setWifiEnabled(
                        !wifiManager.isWifiEnabled,
                    )
                    val state = if (result) !oldState else oldState
                    wifiEnabled(state)
                    // Turning Wi-Fi off counts as a user disconnect, so the host is told through
                    // disconnectByUser(true).
                    if (!state) {
                        disconnectByUser.invoke(true)
                    }
                    @Suppress("DEPRECATION") logCallback(
                        LogCallback.Wifi(
                            isEnabled = state,
                            networkName = if (state.xor(true)) wifiManager.connectionInfo.ssid else null,
                        ),
                    )
                }
                it.findViewById<View>(R.id.viewWifiSettings).setOnClickListener { _ ->
                    if (wifiManager.isWifiEnabled) {
                        it.findViewById<ConstraintLayout>(R.id.layoutPopup).visibility = View.GONE
                        it.findViewById<ConstraintLayout>(R.id.layoutWifiNetworks).visibility =
                            View.VISIBLE
                        @Suppress("DEPRECATION") updateNetworks(WifiConnectionStatus.CONNECTED)
                    }
                }
                // Returns to the main panel without refreshing or clearing the list.
                it.findViewById<Button>(R.id.backButton).setOnClickListener { _ ->
                    it.findViewById<ConstraintLayout>(R.id.layoutPopup).visibility = View.VISIBLE
                    it.findViewById<ConstraintLayout>(R.id.layoutWifiNetworks).visibility =
                        View.GONE
                }
                it.findViewById<ConstraintLayout>(R.id.viewLantern).setOnClickListener {
                    // Toggles the torch, then repaints the tile from the provider's reported state
                    // instead of assuming the toggle worked.
                    if (flashlightProvider.isFlashEnabled) {
                        flashlightProvider.turnFlashlightOff()
                    } else {
                        flashlightProvider.turnFlashlightOn()
                    }
                    flashlightEnabled(flashlightProvider.isFlashEnabled)
                    onButtonClick(PopupButtonType.LANTERN)
                    popupWindow?.dismiss()
                }

                it.findViewById<ConstraintLayout>(R.id.viewAutoBrightness)
                    .setOnClickListener { _ ->
                        onButtonClick(PopupButtonType.AUTO_BRIGHTNESS)
                        if (brightnessProvider.hasPermission()) {
                            if (brightnessProvider.isAuto) {
                                brightnessProvider.setManualBrightness()
                            } else {
                                brightnessProvider.setAutomaticBrightness()
                            }
                            // Re-reads mode and level so the slider's enabled state, drawable and
                            // labels follow the new mode.
                            setupBrightness()
                        } else {
                            showPermissionDialog()
                        }
                    }

                it.findViewById<AppCompatTextView>(R.id.textViewLogout).setOnClickListener {
                    onButtonClick(PopupButtonType.LOGOUT)
                    popupWindow?.dismiss()
                }

                // clear() comes from the delegated DisposablesProvider and ends the list
                // subscriptions bound above; the window reference itself stays set.
                popupWindow?.setOnDismissListener {
                    clear()
                }
            }
        }
    }

    private fun networkStateChanged(state: WifiConnectionStatus, networkName: String) {
        updateNetworks(status = state)
    }

    /**
     * Updating list of networks using wifiManager
     */
    private fun updateNetworks(status: WifiConnectionStatus) {
        // Rebuilds the whole list from the configured networks: the entry whose id equals the
        // current connection's id gets the given status, and every other entry gets NOT_CONNECTED.
        // For example, with configured ids 1 and 2, a connection to 2 and status CONNECTED, entry
        // 2 is CONNECTED and entry 1 NOT_CONNECTED.
        @Suppress("DEPRECATION") wifiNetworksAdapter.replaceData(
            wifiManager.configuredNetworks.map {
                WifiNetwork(
                    name = it.SSID,
                    networkId = it.networkId,
                    status = when {
                        @Suppress("DEPRECATION") it.networkId == wifiManager.connectionInfo.networkId -> {
                            status
                        }
                        else -> WifiConnectionStatus.NOT_CONNECTED
                    },
                )
            },
        )
    }

    /**
     * Sets the Wi-Fi tile's on/off label and background; does nothing before the popup exists.
     */
    private fun wifiEnabled(enabled: Boolean) {
        popupWindow?.let {
            val context = it.contentView.context
            if (enabled) {
                it.contentView.findViewById<AppCompatTextView>(R.id.textViewWifiStatus).text =
                    context.getString(R.string.popup_settings_on)
                it.contentView.findViewById<ConstraintLayout>(R.id.viewWifi).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_popup_wifi)
            } else {
                it.contentView.findViewById<AppCompatTextView>(R.id.textViewWifiStatus).text =
                    context.getString(R.string.popup_settings_off)
                it.contentView.findViewById<ConstraintLayout>(R.id.viewWifi).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_popup_wifi_disabled)
            }
        }
    }

    /**
     * Same pattern for the lantern tile, driven by the flashlight state passed in.
     */
    private fun flashlightEnabled(enabled: Boolean) {
        popupWindow?.contentView?.let {
            val context = it.context
            if (enabled) {
                it.findViewById<AppCompatTextView>(R.id.textViewLanternStatus).text =
                    context.getString(R.string.popup_settings_on)
                it.findViewById<ConstraintLayout>(R.id.viewLantern).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_popup_lantern)
            } else {
                it.findViewById<AppCompatTextView>(R.id.textViewLanternStatus).text =
                    context.getString(R.string.popup_settings_off)
                it.findViewById<ConstraintLayout>(R.id.viewLantern).background =
                    ContextCompat.getDrawable(context, R.drawable.bg_popup_flashlight_disabled)
            }
        }
    }

    /**
     * External entry for connection-state events; ignored until showPopupWindow has created the
     * window, which also guarantees that the list adapter is initialised.
     */
    fun onWifiStateChanged(state: WifiConnectionStatus, networkName: String) {
        if (popupWindow != null) {
            networkStateChanged(state, networkName)
        }
    }

    /**
     * Syncs the brightness controls with the provider. In auto mode the slider shows the level but
     * is disabled, with the back drawable and an active tile; in manual mode it is enabled with
     * the normal drawable. The slider's progress takes the raw provider value, while the label
     * shows it as a percent.
     */
    private fun setupBrightness() {
        popupWindow?.contentView?.let {
            val context = it.context

            // Computed once before any progress is set, so the label reflects the provider value
            // at entry.
            val progress = brightnessToProgress()

            val auto = brightnessProvider.isAuto

            when {
                auto -> {
                    it.findViewById<SeekBar>(R.id.seekBarBrightness).progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.slider_back_background)
                    it.findViewById<SeekBar>(R.id.seekBarBrightness).progress =
                        brightnessProvider.getBrightness()
                    it.findViewById<AppCompatTextView>(R.id.textViewBrightnessPercent).text =
                        "${progress}%"
                    it.findViewById<AppCompatTextView>(R.id.textViewAutoBrightnessStatus).apply {
                        text = context.getString(R.string.popup_settings_on)
                    }
                    it.findViewById<SeekBar>(R.id.seekBarBrightness).isEnabled = false
                    it.findViewById<ConstraintLayout>(R.id.viewAutoBrightness).background =
                        ContextCompat.getDrawable(
                            context, R.drawable.bg_auto_brightness_active
                        )
                }

                !auto -> {
                    it.findViewById<SeekBar>(R.id.seekBarBrightness).isEnabled = true
                    it.findViewById<SeekBar>(R.id.seekBarBrightness).progressDrawable =
                        ContextCompat.getDrawable(context, R.drawable.slider_background)
                    it.findViewById<SeekBar>(R.id.seekBarBrightness).progress =
                        brightnessProvider.getBrightness()
                    it.findViewById<AppCompatTextView>(R.id.textViewBrightnessPercent).text =
                        "${progress}%"
                    it.findViewById<AppCompatTextView>(R.id.textViewAutoBrightnessStatus).text =
                        context.getString(R.string.popup_settings_off)
                    it.findViewById<ConstraintLayout>(R.id.viewAutoBrightness).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_auto_brightness_disabled)
                }
            }
        }
    }

    /**
     * Converts the provider's level to a whole percent, treating it as a 0..255 scale: it divides
     * by 2.55 and truncates. For example, 128 gives 50.19, shown as 50, and 255 gives 100.
     */
    private fun brightnessToProgress(): Int {
        val onePercent = 255 / 100F
        val currentBrightness = brightnessProvider.getBrightness()
        return (currentBrightness / onePercent).toInt()
    }

    private fun showPermissionDialog() {
        // The guard keeps a second tap from re-showing a dialog that is already visible.
        if (!permissionDialog.isShowing) {
            permissionDialog.show()
        }
    }
}
