/*
 * Shows a room's name, category and number in an inflated toolbar layout, with an optional extra
 * message and a close button. The view delegates DisposablesProvider to a DataDisposables
 * instance, so the close-button subscription is bound there and cleared when the view detaches
 * from the window.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.torvinix.domain.entity.rooms.list.RoomInfo
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.rxOnClickListener
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider

class RoomInfoPanel(context: Context, attributeSet: AttributeSet):
    CoordinatorLayout(context, attributeSet), DisposablesProvider by DataDisposables() {

    init {
        // Inflates the layout with this view as parent, so the findViewById lookups in the setters
        // resolve inside it.
        CoordinatorLayout.inflate(context, R.layout.room_information_toolbar, this)
    }

    fun setRoomInfo(roomInfo: RoomInfo) {
        findViewById<TextView>(R.id.roomInformationName).text = roomInfo.name
        findViewById<TextView>(R.id.roomInformationCategory).text =
            resources.getString(R.string.roomInformationCategory, roomInfo.categoryName)
        findViewById<TextView>(R.id.roomInformationNumber).text =
            resources.getString(R.string.roomInformationNumber, roomInfo.number)
    }

    fun setAdditionalMessage(text: String) {
        findViewById<TextView>(R.id.additionalMessage).text = text
    }

    fun setupCloseButtonListener(click: () -> Unit) {
        // The subscription returned by rxOnClickListener is bound so that clear() can dispose it
        // later.
        findViewById<TextView>(R.id.closeButtonRoomInformation).rxOnClickListener(100L, click).bind()
    }

    override fun onDetachedFromWindow() {
        // Disposes the bound subscriptions before detaching, so the close-button listener does not
        // outlive the view.
        clear()
        super.onDetachedFromWindow()
    }
}
