/*
 * A seek bar with a row of image buttons, inflated from a layout. Each button's clicks are exposed
 * as an Observable<Boolean> delivered on the main thread, and changes() emits the bar position as
 * a fraction. With logarithmic set, setScale and changes apply opposite piecewise mappings that
 * put scale value 20 at bar position 80. Values below 20 are stretched fourfold and values above
 * are compressed fourfold.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxSeekBar
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

class CustomSeekBar(context: Context, attributeSet: AttributeSet) : FrameLayout(context, attributeSet) {
    init {
        inflate(context, R.layout.seekbar_container_layout, this)
    }
    /**
     * Affects both setScale and changes, so it should be set before either is used.
     */
    var logarithmic = false
    fun centerObject(): Observable<Boolean> = RxView.clicks(findViewById<ImageView>(R.id.centerButton)).map { true }.observeOn(AndroidSchedulers.mainThread())
    fun eventMaxScale(): Observable<Boolean> = RxView.clicks(findViewById<ImageView>(R.id.zoomButton)).map { true }.observeOn(AndroidSchedulers.mainThread())
    fun eventPencilClick(): Observable<Boolean> = RxView.clicks(findViewById<ImageView>(R.id.pencilButton)).map { true }.observeOn(AndroidSchedulers.mainThread())
    fun eventExplicationClick(): Observable<Boolean> = RxView.clicks(findViewById<ImageView>(R.id.explicationButton)).map { true }.observeOn(AndroidSchedulers.mainThread())
    fun eventPointSizeClick(): Observable<Boolean> = RxView.clicks(findViewById<ImageView>(R.id.pointSettingsButton)).map { true }.observeOn(AndroidSchedulers.mainThread())

    private fun linearScale(progress: Int) {
        Timber.e("$progress")
        // RxSeekBar.changes also reports programmatic progress, so setting it here reaches
        // subscribers of changes().
        findViewById<SeekBar>(R.id.seekBar).progress = progress
        requestLayout()
        invalidate()
    }

    private fun logarithmScale(progress: Int) {
        if (progress >= 20) {
            // Integer division drops remainders. For example, 100 maps to 80/4+80 = 100, but 22
            // maps to 80, which changes() reads back as 20.
            linearScale(((progress - 20) / 4) + 80)
        } else {
            linearScale(progress * 4)
        }
    }

    /**
     * The default of 100 fills the bar in both modes.
     */
    fun setScale(progress: Int = 100) {
        if (logarithmic) logarithmScale(progress) else linearScale(progress)
    }

    fun hideExplicationButton() {
        findViewById<ImageView>(R.id.explicationButton).visible = false
        invalidate()
    }

    fun hideCenterButton() {
        findViewById<ImageView>(R.id.centerButton).visible = false
        invalidate()
    }

    fun hidePencilButton() {
        findViewById<ImageView>(R.id.pencilButton).visible = false
        invalidate()
    }

    fun showPencilButton() {
        findViewById<ImageView>(R.id.pencilButton).visible = true
        invalidate()
    }

    /**
     * RxSeekBar.changes emits the current position on subscribe. The value is raised to minPercent
     * before dividing by 100, so position 0 yields 0.01 with the default.
     */
    fun changes(minPercent: Int = 1): Observable<Float> =
            RxSeekBar.changes(findViewById<SeekBar>(R.id.seekBar))
                    .map { if (logarithmic) logarithmicChanges(it) else it.toFloat() }
                    .map { if (it < minPercent) minPercent.toFloat() else it }
                    .map { it / 100 }

    private fun logarithmicChanges(progress: Int): Float {
        // Inverse of logarithmScale. Position 40 gives 10 (0.1 after scaling), and position 100
        // gives 20*4+20 = 100.
        return if (progress <= 80) {
            (progress * 0.25).toFloat()
        } else {
            ((progress - 80) * 4 + 20).toFloat()
        }
    }


}
