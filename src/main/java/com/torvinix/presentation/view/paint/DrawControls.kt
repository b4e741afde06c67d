/*
 * Builds a drawing toolbar view that turns taps on its buttons and palette into one stream of
 * DrawAction events. Each click subscription updates local state or icons, then pushes an action
 * into its own PublishRelay, and getAction merges read-only views of those relays for a consumer.
 * The toolbar and the palette list share one area: color_img hides the toolbar and shows the
 * palette, and a palette pick swaps them back. Callers set the undo, redo and trash buttons from
 * outside, and every subscription is handed to bind() and cleared on detach.
 */
package com.torvinix.presentation.view.paint

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.drawing.PaletteColor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getDrawable
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider
import com.torvinix.presentation.ui.rooms.detail.drawing.PaletteColorAdapter
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.pressedItems
import io.reactivex.Observable
import kotlinx.android.synthetic.main.draw_controls.view.*

class DrawControls constructor(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet),
    DisposablesProvider by DataDisposables() {

    // Assigned only in setupPaletteRecycler; reading it earlier, as selectColorIntent does, would
    // throw for an uninitialized lateinit property.
    private lateinit var paletteAdapter: CompositeDelegateAdapter<PaletteColor>

    // Starts at 4 and moves by one per plus or minus tap within 1..20; the starting value is shown
    // in the label but never emitted as an action.
    private var pixelSize = 4
    private val minPixelSize = 1
    private val maxPixelSize = 20

    // Read by the palette adapter through a lambda; the initial RED is never emitted as a
    // ChangeColor action.
    private var selectedColor: PaletteColor = PaletteColor.RED

    private val colorList : List<PaletteColor> = listOf(
        PaletteColor.BLACK,
        PaletteColor.GRAY,
        PaletteColor.WHITE,
        PaletteColor.PINK,
        PaletteColor.BLUE,
        PaletteColor.GREEN,
        PaletteColor.YELLOW,
        PaletteColor.ORANGE,
        PaletteColor.RED
    )


    // One relay per action kind; PublishRelay delivers only to current subscribers, so taps made
    // before getAction is subscribed are not replayed.
    private val setPixelSize: PublishRelay<DrawAction.ChangePixelSize> = PublishRelay.create()
    private val setColor: PublishRelay<DrawAction.ChangeColor> = PublishRelay.create()
    private val pencilSelect: PublishRelay<DrawAction.PencilSelect> = PublishRelay.create()
    private val lasticSelect: PublishRelay<DrawAction.LasticSelect> = PublishRelay.create()
    private val undo: PublishRelay<DrawAction.Undo> = PublishRelay.create()
    private val redo: PublishRelay<DrawAction.Redo> = PublishRelay.create()
    private val clearAll: PublishRelay<DrawAction.ClearAll> = PublishRelay.create()

    // Inflation must come first because initControls reaches the inflated child views through
    // synthetic properties.
    init {
        inflate(context, R.layout.draw_controls, this)
        initControls()
    }


    private fun selectColorIntent(): Observable<PaletteColor> {
        return paletteAdapter.actions
            .pressedItems<PaletteColor>()
    }


    // Each call builds a new merged Observable, so a subscriber receives every action kind
    // interleaved in emission order.
    fun getAction(): Observable<DrawAction<*>> {
       val list : List<Observable<out DrawAction<*>>> = listOf(
            setPixelSize.hide(),
            setColor.hide(),
            undo.hide(),
            redo.hide(),
            clearAll.hide(),
            pencilSelect.hide(),
            lasticSelect.hide()
        )

        return Observable.merge(list)
    }

    private fun initControls(){

        draw_controls_container.visibility = View.VISIBLE

        drawPixelSize.text = pixelSize.toString()

        onPlusClicked()
        onMinusClicked()
        onUndoClicked()
        onRedoClicked()
        onClearAllClicked()

        onLasticClicked()
        onPencilClicked()

        onPickedColorClicked()
        // Must run before anything touches paletteAdapter, since the adapter is created here.
        setupPaletteRecycler()
        onPaletteOKClicked()

    }

    private fun setupPaletteRecycler() {
        paletteAdapter = CompositeDelegateAdapter.Companion.Builder<PaletteColor>()
            .add(PaletteColorAdapter({selectedColor}))
            .build()
        palette_recycler.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        palette_recycler.adapter = paletteAdapter

        paletteAdapter.replaceData(colorList)

        // On a palette press: store the color, rebind the list so the new selection shows, return
        // from the palette to the toolbar, update the swatch, then emit ChangeColor.
        selectColorIntent().subscribe {

            selectedColor = it
            paletteAdapter.notifyDataSetChanged()
            draw_controls_container.visibility = View.VISIBLE
            palette.visibility = View.GONE

            // Maps each of the nine colors in colorList to its color resource for the swatch
            // image.
            when(selectedColor){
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

            setColor.accept(DrawAction.ChangeColor(selectedColor))
        }.bind()
    }

    private fun onLasticClicked(){
        // lastic_btn takes its selected icon and pencil_btn its unselected one before LasticSelect
        // is emitted; onPencilClicked does the reverse.
        lastic_btn.clicks().subscribe{
            pencil_btn.setImageDrawable(getDrawable(R.drawable.ic_pencil_active))
            lastic_btn.setImageDrawable(getDrawable(R.drawable.ic_lastic_selected))
            lasticSelect.accept(DrawAction.LasticSelect)
        }.bind()

    }

    private fun onPencilClicked(){
        pencil_btn.clicks().subscribe{
            pencil_btn.setImageDrawable(getDrawable(R.drawable.ic_pencil_selected))
            lastic_btn.setImageDrawable(getDrawable(R.drawable.ic_lastic_active))
            pencilSelect.accept(DrawAction.PencilSelect)
        }.bind()

    }

    private fun onPickedColorClicked(){
        // Hides the toolbar and shows the palette; a palette press in setupPaletteRecycler undoes
        // this.
        color_img.clicks().subscribe({
            draw_controls_container.visibility = View.GONE
            palette.visibility = View.VISIBLE
        }, {

        } ).bind()

    }

    private fun onPlusClicked(){
        pixelSizePlus.clicks().subscribe{
            // Example: at 4 a tap gives 5 and emits ChangePixelSize(5); at 20 the tap changes
            // nothing and emits nothing.
            if (pixelSize < maxPixelSize){
                pixelSize++

                drawPixelSize.text = pixelSize.toString()
                setPixelSize.accept(DrawAction.ChangePixelSize(pixelSize))
            }
        }.bind()
    }

    private fun onMinusClicked(){
        pixelSizeMinus.clicks().subscribe{
            // At 1 the tap is ignored; from 2 it drops to 1 and emits ChangePixelSize(1).
            if (pixelSize > minPixelSize){
                pixelSize--

                drawPixelSize.text = pixelSize.toString()
                setPixelSize.accept(DrawAction.ChangePixelSize(pixelSize))
            }
        }.bind()
    }

    private fun onUndoClicked(){
        back_btn.clicks().subscribe{
            undo.accept(DrawAction.Undo)
        }.bind()

    }

    private fun onRedoClicked(){
        forward_btn.clicks().subscribe{
            redo.accept(DrawAction.Redo)
        }.bind()

    }

    private fun onClearAllClicked(){
        trash_btn.clicks().subscribe{
            clearAll.accept(DrawAction.ClearAll)
        }.bind()

    }

    private fun onPaletteOKClicked(){
        confirmButton.clicks().subscribe{
        }.bind()

    }

    // Disables the button and swaps its icon together, so its look matches whether taps can
    // arrive; redoButtonEnable and trashButtonEnable follow the same pattern.
    fun undoButtonEnable(value : Boolean) {
        back_btn.isEnabled = value
        if (value){
            back_btn.setImageDrawable(getDrawable(R.drawable.ic_undo_active))
        }else{
            back_btn.setImageDrawable(getDrawable(R.drawable.ic_undo_disabled))
        }
    }

    fun redoButtonEnable(value : Boolean) {
        forward_btn.isEnabled = value
        if (value){
            forward_btn.setImageDrawable(getDrawable(R.drawable.ic_redo_active))
        }else{
            forward_btn.setImageDrawable(getDrawable(R.drawable.ic_redo_disabled))
        }
    }

    fun trashButtonEnable(value : Boolean) {
        trash_btn.isEnabled = value
        if (value){
            trash_btn.setImageDrawable(getDrawable(R.drawable.ic_trash_active))
        }else{
            trash_btn.setImageDrawable(getDrawable(R.drawable.ic_trash_disabled))
        }

    }


    // clear() runs before the superclass call and covers the subscriptions passed to bind() during
    // initControls.
    override fun onDetachedFromWindow() {
        clear()
        super.onDetachedFromWindow()
    }
}
