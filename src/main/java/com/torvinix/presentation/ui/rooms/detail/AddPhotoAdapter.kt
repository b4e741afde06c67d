/*
 * Draws AddPhoto entries with the add_photo_item layout and reports taps as ItemPressed actions.
 * Only items that are AddPhoto match this delegate. Subscribers get a hidden view of the relay, so
 * they cannot push events themselves.
 */
package com.torvinix.presentation.ui.rooms.detail

import androidx.annotation.LayoutRes
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.photo.AddPhoto
import com.torvinix.presentation.R
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable

class AddPhotoAdapter : DelegateAdapter<AddPhoto>() {

    override val action: Observable<UserAction<AddPhoto>> get() = actionRelay.hide()

    /**
     * A PublishRelay only delivers to current subscribers, so taps made before anyone subscribes
     * are lost.
     */
    private val actionRelay = PublishRelay.create<UserAction<AddPhoto>>()

    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is AddPhoto
    }

    override fun onBind(item: AddPhoto, holder: DelegateViewHolder) {
        holder.itemView.setOnClickListener {
            // Passes AddPhoto itself rather than the bound item parameter.
            actionRelay.accept(UserAction.ItemPressed(AddPhoto))
        }
    }

    @LayoutRes
    override fun getLayoutId(): Int = R.layout.add_photo_item

}
