/*
 * Shows and hides a PhotoFragment inside the activity's overlayScreens container. It uses one
 * fixed fragment tag for this and toggles the container's visibility. photoOpenedLocal records
 * whether the overlay is currently shown.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.widget.FrameLayout
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.ui.AppActivity
import com.torvinix.presentation.ui.rooms.PhotoScreenHolder

class PhotoScreenHolderActivity (private val activity: AppActivity): PhotoScreenHolder{

    companion object{
        private const val OVER_SCREEN_TAG = "over screen tag"
    }
    private var photoOpenedLocal = false

    override fun getPhotoOpened():Boolean = photoOpenedLocal

    /**
     * roomName is evaluated once, when the fragment is created. hidePhoto is passed as the close
     * callback, so the fragment's close button removes the overlay.
     */
    override fun showPhoto(photo: RoomPhoto, roomName:()->String) {
        activity.supportFragmentManager.beginTransaction()
                .add(R.id.overlayScreens, PhotoFragment.newInstance(photo, roomName(), this::hidePhoto), OVER_SCREEN_TAG)
                .commit()
        activity.findViewById<FrameLayout>(R.id.overlayScreens).visible = true
        photoOpenedLocal = true
    }

    override fun hidePhoto() {
        // When no tagged fragment exists, nothing is removed, but the container is still hidden
        // and the flag still cleared.
        activity.supportFragmentManager.findFragmentByTag(OVER_SCREEN_TAG)?.let { activity.supportFragmentManager.beginTransaction().remove(it).commit()}
        photoOpenedLocal = false
        activity.findViewById<FrameLayout>(R.id.overlayScreens).visible = false
    }
}
