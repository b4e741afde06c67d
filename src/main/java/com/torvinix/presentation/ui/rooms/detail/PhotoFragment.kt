/*
 * A full-screen overlay that shows one room photo from a local file, with the room name and a
 * scrollable comment. Text and path travel in the argument Bundle. The close callback is kept only
 * in a field set by newInstance. Coil loads the image asynchronously into the view with a
 * crossfade.
 */
package com.torvinix.presentation.ui.rooms.detail

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import coil.Coil
import coil.request.LoadRequestBuilder
import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import com.torvinix.presentation.R
import kotlinx.android.synthetic.main.fragment_photo.view.*
import java.io.File

class PhotoFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val inflatedView = inflater.inflate(R.layout.fragment_photo, null)
        inflatedView.roomName.text = arguments?.getString(ROOM_NAME, "")
        inflatedView.comment.text = arguments?.getString(COMMENT, "")
        val imageView = inflatedView.image
        // The !! throws if the fragment has no arguments; a missing key falls back to the given
        // default path.
        val file = File(arguments?.getString(URI, "")!!)
        val imageLoader = Coil.imageLoader(requireContext())
        imageLoader.execute(LoadRequestBuilder(imageView.context)
                .data(file)
                .target(imageView)
                .crossfade(true)
                .build()
        )
        // Consume touches so they don't reach the screen underneath the overlay
        inflatedView.setOnTouchListener { v, event ->v.id !=R.id.roomName && v.id!=R.id.comment }
        // Lets a comment longer than the view scroll inside the TextView.
        inflatedView.comment.movementMethod = ScrollingMovementMethod()
        // The safe call makes the close button do nothing when no callback was set.
        inflatedView.cancelWatchPhotoButton.setOnClickListener { onClose?.invoke() }
        return inflatedView
    }

    /**
     * Not stored in the Bundle, so only an instance built through newInstance has a close
     * callback.
     */
    private var onClose: (()->Unit)? = null

    companion object {
        private const val COMMENT = "comment"
        private const val ROOM_NAME = "room_name"
        private const val URI = "uri"
        fun newInstance(photo: RoomPhoto, roomName: String, onCloseListener: ()->Unit) = PhotoFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString(ROOM_NAME, roomName)
                        putString(COMMENT, photo.commentary)
                        putString(URI, photo.uri)
                    }
                    onClose = onCloseListener
                }
    }

}
