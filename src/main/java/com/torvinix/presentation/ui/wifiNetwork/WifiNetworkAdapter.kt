/*
 * Shows Wi-Fi networks as list rows and reports taps as user actions. Each bind reads the
 * selectedId lambda to decide whether the row is highlighted. Only the highlighted row can show a
 * connect switch, and only while the network's status is settled. Other rows use one of two plain
 * looks, chosen by the even check on the adapter position. After the styling, the network status
 * sets the spinner, the connected label and the switch state. A row tap sends ItemPressed and a
 * switch tap sends ItemEdit, and both arrive through the single merged action stream.
 */
package com.torvinix.presentation.ui.wifiNetwork

import android.content.res.ColorStateList
import android.view.View

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.even
import com.torvinix.domain.entity.wifiNetwork.WifiConnectionStatus
import com.torvinix.domain.entity.wifiNetwork.WifiNetwork
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.extension.getDrawable
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction

import io.reactivex.Observable
import kotlinx.android.synthetic.main.item_wifi_network.view.*

class WifiNetworkAdapter(
    private val selectedId: () -> Int
) : DelegateAdapter<WifiNetwork>() {

    // Carries only ItemEdit events from the switch, so observers can tell switch taps from row
    // taps by the event type.
    private val connectRelay: PublishRelay<UserAction<WifiNetwork>> = PublishRelay.create()
    private val selectRelay: PublishRelay<UserAction<WifiNetwork>> = PublishRelay.create()

    // Each read of action builds a new merged Observable over both relays. A subscriber gets row
    // and switch events in one stream, but only those sent after it subscribes.
    override val action: Observable<UserAction<WifiNetwork>>
        get() = Observable.merge(
            listOf(
                connectRelay.hide(), selectRelay.hide()
            )
        )

    override fun getLayoutId() = R.layout.item_wifi_network

    override fun isForViewType(items: List<*>, position: Int): Boolean = items[position] is WifiNetwork

    override fun onBind(item: WifiNetwork, holder: DelegateViewHolder) {
        with(holder.itemView) {
            // Listeners are set again on every bind, so a recycled view reports the item it now
            // shows.
            setOnClickListener {
                selectRelay.accept(UserAction.ItemPressed(item))
            }
            switchButton.setOnClickListener {
                connectRelay.accept(UserAction.ItemEdit(item))
            }


            // selectedId is read only during binding. Rows already on screen keep their old look
            // until they are bound again.
            if (selectedId.invoke() == item.networkId) {

                setBackgroundColor(getColor(R.color.colorPrimary))
                imageViewWifi.setImageDrawable(getDrawable(R.drawable.ic_wifi_white))
                textViewWifiName.setTextColor(getColor(R.color.white))
                textViewIsConnected.setTextColor(getColor(R.color.colorTextGrey50))

                // The switch is only usable while the network is in a settled state
                if (item.status in setOf(WifiConnectionStatus.CONNECTED, WifiConnectionStatus.DISCONNECTED, WifiConnectionStatus.NOT_CONNECTED)){
                    switchButton.visibility = View.VISIBLE
                } else {
                    // INVISIBLE keeps the switch's space, so the row does not shift while a
                    // connection change is in progress.
                    switchButton.visibility = View.INVISIBLE
                }

                // A white spinner stays visible against the primary-colored background of the
                // highlighted row.
                connectionProgress.indeterminateTintList =
                    ColorStateList.valueOf(
                        getColor(R.color.white)
                    )

            } else if (holder.adapterPosition.even) {
                // An unselected row gets either this second table color or a transparent
                // background, depending on the even check on adapterPosition.
                setBackgroundColor(getColor(R.color.secondTableViewColor))
                imageViewWifi.setImageDrawable(getDrawable(R.drawable.ic_wifi_black))
                textViewWifiName.setTextColor(getColor(R.color.black))
                // GONE removes the switch from the layout, so unselected rows offer no connect
                // toggle.
                switchButton.visibility = View.GONE
                textViewIsConnected.setTextColor(getColor(R.color.colorTextBlack50))
                connectionProgress.indeterminateTintList =
                    ColorStateList.valueOf(
                        getColor(R.color.colorPrimary)
                    )
            } else {
                setBackgroundColor(getColor(R.color.transparent))
                imageViewWifi.setImageDrawable(getDrawable(R.drawable.ic_wifi_black))
                textViewWifiName.setTextColor(getColor(R.color.black))
                switchButton.visibility = View.GONE
                textViewIsConnected.setTextColor(getColor(R.color.colorTextBlack50))
                connectionProgress.indeterminateTintList =
                    ColorStateList.valueOf(
                        getColor(R.color.colorPrimary)
                    )
            }
            // This status block runs for every row, highlighted or not, after the styling above.
            with(holder.itemView) {
                textViewWifiName.text = item.name
                when (item.status) {
                    // The two transitional states show only the spinner and hide the label. They
                    // leave isChecked as it was.
                    WifiConnectionStatus.CONNECTING -> {
                        connectionProgress.visibility = View.VISIBLE
                        textViewIsConnected.visibility = View.GONE
                    }
                    WifiConnectionStatus.DISCONNECTING -> {
                        connectionProgress.visibility = View.VISIBLE
                        textViewIsConnected.visibility = View.GONE
                    }
                    // Only CONNECTED shows the connected label. The three settled states set
                    // isChecked so the switch matches the status.
                    WifiConnectionStatus.CONNECTED -> {
                        connectionProgress.visibility = View.GONE
                        textViewIsConnected.visibility = View.VISIBLE
                        switchButton.isChecked = true
                    }
                    WifiConnectionStatus.DISCONNECTED -> {
                        connectionProgress.visibility = View.GONE
                        textViewIsConnected.visibility = View.GONE
                        switchButton.isChecked = false
                    }
                    // NOT_CONNECTED is shown exactly like DISCONNECTED.
                    WifiConnectionStatus.NOT_CONNECTED -> {
                        connectionProgress.visibility = View.GONE
                        textViewIsConnected.visibility = View.GONE
                        switchButton.isChecked = false
                    }
                }
            }


        }
    }
}
