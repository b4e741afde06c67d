/*
 * Binds Nucluid entries into list rows, highlights the row whose id equals selectedId and stripes
 * the other rows by position, and reports row taps. A tap first runs clickCallBack and then
 * publishes ItemPressed through a relay, which callers read through action.
 */
package com.torvinix.presentation.ui.rooms.detail.preview.ro

import android.widget.TextView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable

class NucluidListAdapter(
    private val selectedId: () -> String?,
    private val clickCallBack: () -> Unit
) : DelegateAdapter<Nucluid>() {

    /**
     * A PublishRelay never terminates and replays nothing, so subscribers see only the taps made
     * after they subscribe. hide() keeps callers from pushing events into it.
     */
    private val userActionNucluidRelay = PublishRelay.create<UserAction<Nucluid>>()

    override val action: Observable<UserAction<Nucluid>>
        get() = userActionNucluidRelay.hide()

    override fun isForViewType(items: List<*>, position: Int): Boolean =
            items[position] is Nucluid

    override fun getLayoutId(): Int = R.layout.nucluid_item

    override fun onBind(item: Nucluid, holder: DelegateAdapter.DelegateViewHolder) {
        with(holder.itemView) {
            // Every branch sets a colour, so a recycled row never keeps a stale highlight. The
            // selected row wins over striping. Otherwise, rows where adapterPosition.even holds
            // get the second table colour and the rest are transparent.
            if (item.id == selectedId()) setBackgroundColor(getColor(R.color.colorPrimary))
            else if (holder.adapterPosition.even) setBackgroundColor(getColor(R.color.secondTableViewColor))
            else setBackgroundColor(getColor(R.color.transparent))

            if (item.id == selectedId()) findViewById<TextView>(R.id.nucluidName).setTextColor(getColor(R.color.white))
            else findViewById<TextView>(R.id.nucluidName).setTextColor(getColor(R.color.attributeNameColor))

            findViewById<TextView>(R.id.nucluidName).text = item.name
            // The listener is replaced on each bind, so a recycled row reports the item currently
            // bound to it.
            setOnClickListener {
                clickCallBack.invoke()
                userActionNucluidRelay.accept(UserAction.ItemPressed(item))
            }
        }
    }

}
