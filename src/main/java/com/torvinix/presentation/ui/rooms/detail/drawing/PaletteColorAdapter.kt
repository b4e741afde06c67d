/*
 * Binds each PaletteColor into a color_picker_control row. The swatch image comes from a fixed
 * resource for each color. A check mark shows when the item equals what the selectedColor lambda
 * returns at bind time. Taps are pushed as ItemPressed actions into a relay, which callers read
 * through action.
 */
package com.torvinix.presentation.ui.rooms.detail.drawing

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.drawing.PaletteColor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import io.reactivex.Observable
import kotlinx.android.synthetic.main.color_picker_control.view.*

class PaletteColorAdapter(private val selectedColor: () -> PaletteColor) :
    DelegateAdapter<PaletteColor>() {
    // Claims a position only when the item there is a PaletteColor instance.
    override fun isForViewType(items: List<*>, position: Int): Boolean {
        return items[position] is PaletteColor
    }

    // PublishRelay passes values only to subscribers present at accept time and never terminates,
    // so taps made before anyone subscribes are lost.
    private val userActionSelectRelay: PublishRelay<UserAction<PaletteColor>> = PublishRelay.create()

    // hide() hands out a plain Observable, so subscribers cannot push values into the relay.
    override val action: Observable<UserAction<PaletteColor>>
        get() = userActionSelectRelay.hide()

    override fun onBind(item: PaletteColor, holder: DelegateViewHolder) = with(holder.itemView) {
        when (item) {
            PaletteColor.BLACK -> color_img.setImageResource(R.color.palette_black)
            PaletteColor.GRAY -> color_img.setImageResource(R.color.palette_gray)
            PaletteColor.WHITE -> color_img.setImageResource(R.color.palette_white)
            PaletteColor.PINK -> color_img.setImageResource(R.color.palette_pink)
            PaletteColor.BLUE -> color_img.setImageResource(R.color.palette_blue)
            PaletteColor.GREEN -> color_img.setImageResource(R.color.palette_green)
            PaletteColor.YELLOW -> color_img.setImageResource(R.color.palette_yellow)
            PaletteColor.ORANGE -> color_img.setImageResource(R.color.palette_orange)
            PaletteColor.RED -> color_img.setImageResource(R.color.palette_red)
        }

        // selectedColor is read here and again below, so rows reflect the selection at bind time
        // and change only when rebound.
        color_img_selected.visible = item == selectedColor()
        // Light colors get a dark check mark so the selection stays visible
        if (item == selectedColor() && (item == PaletteColor.WHITE || item == PaletteColor.YELLOW)) {
            color_img_selected.setImageResource(R.drawable.ic_check_black)
        }
        // Each bind replaces the previous listener, so a recycled row reports the item it
        // currently shows.
        color_img.setOnClickListener {
            userActionSelectRelay.accept(UserAction.ItemPressed(item))
        }

        Unit
    }

    override fun getLayoutId(): Int =
        R.layout.color_picker_control
}
