/*
 * Renders RoomPhoto items in a delegate-based list, choosing a preview from the file extension of
 * each item's uri. Images load into photoImageView with Coil, while videos, other files, empty
 * uris and failed loads show a placeholder instead. Each row's click calls onPhotoClick with the
 * item and a message, which is empty when the image is shown. Each row's label number comes from
 * numberGenerator plus an offset that depends on edit mode. Delete clicks go through a relay that
 * action exposes to observers.
 */
package com.torvinix.presentation.ui.rooms.detail

import androidx.annotation.LayoutRes
import coil.api.load
import coil.decode.DataSource
import coil.request.Request
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import kotlinx.android.synthetic.main.photo_item.view.*
import java.io.File

/**
 * editMode is a function read on every bind, so rows that are bound again after the mode changes
 * pick up the new offset and delete button state.
 */
class RoomPhotoAdapter(
    private val editMode: () -> Boolean,
    private val numberGenerator: (Int) -> Int,
    private val onPhotoClick: (RoomPhoto, String) -> Unit
) : DelegateAdapter<RoomPhoto>() {

    private val userEvents = PublishRelay.create<UserAction<RoomPhoto>>()

    /**
     * hide() exposes the relay only as an Observable, so subscribers can receive delete events but
     * cannot push their own.
     */
    override val action get() = userEvents.hide()

    override fun isForViewType(items: List<Any?>, position: Int): Boolean {
        return items[position] is RoomPhoto
    }

    @LayoutRes
    override fun getLayoutId() = R.layout.photo_item

    /**
     * Adds 1 to the label number outside edit mode and 0 in it; if numberGenerator returns 2 for a
     * row, its label shows 3 normally and 2 while editing.
     */
    private fun getOffset(): Int {
        return if (!editMode()) 1 else 0
    }

    override fun onBind(item: RoomPhoto, holder: DelegateViewHolder) {
        holder.itemView.run {
            commentary.text = resources.getString(R.string.comment_preview_text, item.commentary)
            if (item.uri.isNotEmpty()) {
                // File.extension is the text after the last dot, and the list match is case
                // sensitive, so a uri ending in .JPG or with no dot falls to the non-image branch.
                val extension = File(item.uri).extension
                val isPhoto = listOf("bmp", "jpg", "jpeg", "png").contains(extension)
                if (isPhoto) {
                    photoImageView.visible = true
                    previewNotAllowedImage.visible = false
                    photo_number.text = resources.getString(R.string.photo_name, numberGenerator(holder.adapterPosition) + getOffset())
                    fileContainer.setOnClickListener {
                        // An empty message tells the click handler that the image is previewable.
                        onPhotoClick.invoke(item, "")
                    }
                    File(item.uri).also {
                        photoImageView.load(it) {
                            crossfade(true)
                            listener(object : Request.Listener {
                                override fun onSuccess(request: Request, source: DataSource) {
                                }

                                // A failed load switches the row to the placeholder, replaces the
                                // click listener so it carries the cannot-be-shown message, and
                                // sets the label again.
                                override fun onError(request: Request, throwable: Throwable) {
                                    previewNotAllowedImage.visible = true
                                    photoImageView.visible = false
                                    previewNotAllowedImage.load(R.drawable.ic_file_loading_icon)
                                    fileContainer.setOnClickListener {
                                        onPhotoClick.invoke(item, resources.getString(R.string.photoCanNotBeShown))
                                    }
                                    photo_number.text = resources.getString(R.string.photo_name, numberGenerator(holder.adapterPosition) + getOffset())
                                }
                            })
                        }
                    }

                } else {
                    val isVideo = listOf("avi", "wmw", "mkv", "3gp", "flv", "mpeg", "mp4", "mov", "v")
                        .contains(File(item.uri).extension)
                    photoImageView.visible = false
                    previewNotAllowedImage.visible = true
                    if (isVideo) {
                        previewNotAllowedImage.load(R.drawable.ic_file_loading_icon)
                        fileContainer.setOnClickListener {
                            onPhotoClick.invoke(item, resources.getString(R.string.videoCanNotBeShown))
                        }
                        photo_number.text = resources.getString(R.string.video_name, numberGenerator(holder.adapterPosition) + getOffset())
                    } else {
                        previewNotAllowedImage.load(R.drawable.ic_file_loading_icon)
                        fileContainer.setOnClickListener {
                            onPhotoClick.invoke(item, resources.getString(R.string.photoCanNotBeShown))
                        }
                        photo_number.text = resources.getString(R.string.file_name, numberGenerator(holder.adapterPosition) + getOffset())
                    }
                }
            } else {
                // An empty uri has no extension to test, so the row is shown as a generic file
                // with the placeholder.
                photoImageView.visible = false
                previewNotAllowedImage.visible = true
                previewNotAllowedImage.load(R.drawable.ic_file_loading_icon)
                fileContainer.setOnClickListener {
                    onPhotoClick.invoke(item, resources.getString(R.string.photoCanNotBeShown))
                }
                photo_number.text = resources.getString(R.string.file_name, numberGenerator(holder.adapterPosition) + getOffset())
            }
            // The delete button shows only in edit mode for items not yet synchronized; its
            // listener is set either way and emits ItemDeleted for this item.
            deleteButton.visible = editMode() && !item.synchronized
            deleteButton.setOnClickListener {
                userEvents.accept(UserAction.ItemDeleted(item))
            }
        }
    }

}
