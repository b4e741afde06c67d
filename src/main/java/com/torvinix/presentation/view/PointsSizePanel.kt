/*
 * Shows a panel where the user picks a min/max range for point size on a slider, and derives the
 * shown size by clamping a scale computed from primitiveNS into that range. setupRangeBar must be
 * called first: it stores primitiveNS, the prefs provider and the mode, loads the saved range, and
 * wires the slider and the three buttons. Slider moves and resets go through calculatePointsSize,
 * which updates the shared range and size fields and emits previews. Save writes the range and
 * size to prefs, and Save and Cancel both end with a Close action.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.slider.RangeSlider
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.presentation.R
import io.reactivex.Observable
import kotlin.math.roundToInt

class PointsSizePanel(context: Context, attributeSet: AttributeSet) :
    FrameLayout(context, attributeSet) {

    /**
     * Picks which group of prefs getters and setters is used and which scale constant applies.
     */
    enum class Mode {
        ROOM_3D,
        ROOM_PLAN
    }

    private val close: PublishRelay<PointsSizeAction.Close> = PublishRelay.create()
    private val temporaryChanged: PublishRelay<PointsSizeAction.SizeTemporaryChanged> =
        PublishRelay.create()
    private val newSizeSaved: PublishRelay<PointsSizeAction.NewSizeSaved> = PublishRelay.create()

    private var currentMode: Mode = Mode.ROOM_3D

    /**
     * Fields on the slider's 5..60 scale; currentPointsSize is divided by 100 whenever it is
     * emitted or saved.
     */
    private var primitiveNS = 0f
    private var maxSelectedRangeValue = 0f
    private var minSelectedRangeValue = 0f
    private var currentPointsSize = 0f

    private lateinit var appPrefs: AppPrefsProvider

    /**
     * Relays do not replay, so a subscriber gets only actions emitted after it subscribes,
     * including the one from the first calculatePointsSize in setupRangeBar. hide() keeps callers
     * from pushing values into the relays.
     */
    fun getActions(): Observable<PointsSizeAction> {
        return Observable.merge(
            listOf(
                close.hide(),
                temporaryChanged.hide(),
                newSizeSaved.hide()
            )
        )
    }

    init {
        inflate(context, R.layout.view_points_size_panel, this)
    }

    fun setupRangeBar(primitiveNS: Float, roomMode: Mode, appPrefsProvider: AppPrefsProvider) {
        // Gives the container the same width as its height. It reads the current height, so before
        // layout this can be zero.
        findViewById<FrameLayout>(R.id.rangeBarContainer).layoutParams.width =
            findViewById<FrameLayout>(R.id.rangeBarContainer).height
        findViewById<FrameLayout>(R.id.rangeBarContainer).requestLayout()

        this.primitiveNS = primitiveNS
        this.appPrefs = appPrefsProvider

        currentMode = roomMode

        minSelectedRangeValue = if (roomMode == Mode.ROOM_3D) {
            appPrefs.getRoom3dPointsRangeMinSize()
        } else {
            appPrefs.getRoomPlanPointsRangeMinSize()
        }

        maxSelectedRangeValue = if (roomMode == Mode.ROOM_3D) {
            appPrefs.getRoom3dPointsRangeMaxSize()
        } else {
            appPrefs.getRoomPlanPointsRangeMaxSize()
        }

        currentPointsSize = if (roomMode == Mode.ROOM_3D) {
            appPrefs.getRoom3dPointsCurrentSize() * 100
        } else {
            appPrefs.getRoomPlanPointsCurrentSize()
        }

        // RangeSlider rejects values outside valueFrom..valueTo or off the 5-step grid, so the
        // stored min and max must be multiples of 5 between 5 and 60.
        findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
            .valueFrom = 5f
        findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
            .valueTo = 60f
        findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
            .values = listOf(minSelectedRangeValue, maxSelectedRangeValue)
        findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
            .stepSize = 5f

        // Runs once so the label and preview reflect the loaded range before any user input.
        calculatePointsSize(minSelectedRangeValue, maxSelectedRangeValue)

        findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
            .addOnChangeListener { slider, value, fromUser ->
                if (fromUser) {
                    val minValue = slider.values.first()
                    val maxValue = slider.values.last()

                    calculatePointsSize(minValue, maxValue)
                }
            }

        // Applies 10..40 to the slider and preview only; nothing is stored until Save is pressed.
        findViewById<TextView>(R.id.buttonPointsSizeByDefault).setOnClickListener {
            reset(
                roomMode,
                10f,
                40f
            )
        }
        findViewById<TextView>(R.id.buttonPointsSizeCancel).setOnClickListener {
            // Restores the range stored in prefs and re-emits the preview for it before closing.
            reset(roomMode)
            close.accept(PointsSizeAction.Close)
        }
        // Save stays disabled until calculatePointsSize sees a range that differs from the stored
        // one.
        findViewById<TextView>(R.id.buttonPointsSizeSave).isEnabled = false
        findViewById<TextView>(R.id.buttonPointsSizeSave).setOnClickListener {
            when (roomMode) {
                Mode.ROOM_3D -> {
                    appPrefs.setRoom3dPointsRangeMinSize(minSelectedRangeValue)
                    appPrefs.setRoom3dPointsRangeMaxSize(maxSelectedRangeValue)

                    // The range is always written, but the size is written and NewSizeSaved is
                    // emitted only when this comparison finds a difference.
                    if (appPrefs.getRoom3dPointsCurrentSize() != currentPointsSize) {
                        appPrefs.setRoom3dPointsCurrentSize(currentPointsSize / 100)
                        newSizeSaved.accept(PointsSizeAction.NewSizeSaved)
                    }
                }
                Mode.ROOM_PLAN -> {
                    appPrefs.setRoomPlanPointsRangeMinSize(minSelectedRangeValue)
                    appPrefs.setRoomPlanPointsRangeMaxSize(maxSelectedRangeValue)

                    if (appPrefs.getRoomPlanPointsCurrentSize() != currentPointsSize) {
                        appPrefs.setRoomPlanPointsCurrentSize(currentPointsSize / 100)
                        newSizeSaved.accept(PointsSizeAction.NewSizeSaved)
                    }
                }
            }

            close.accept(PointsSizeAction.Close)
        }
    }

    // Clamps the scale derived from primitiveNS into the selected range
    private fun calculatePointsSize(minValue: Float, maxValue: Float) {
        val scalePoints = if (currentMode == Mode.ROOM_3D) ROOM_3D_SCALE_POINTS else ROOM_PLAN_SCALE_POINTS
        // Example in ROOM_3D with primitiveNS 0.05: 0.05 × 4 × 100 = 20, which lies inside a
        // 10..40 range, so the size becomes 20 and 0.2 is emitted. With primitiveNS 0.2 the scale
        // is 80, so it is clamped to 40. In ROOM_PLAN, 0.05 × 0.6 × 100 = 3 is raised to 10.
        val defaultScale = ((primitiveNS * scalePoints * 100).roundToInt()).toFloat()

        // Compares the incoming pair against prefs, not against the fields, so moving back to the
        // stored range disables Save again.
        findViewById<TextView>(R.id.buttonPointsSizeSave).isEnabled =
            when (currentMode) {
                Mode.ROOM_3D -> {
                    !(minValue == appPrefs.getRoom3dPointsRangeMinSize() && maxValue == appPrefs.getRoom3dPointsRangeMaxSize())
                }
                Mode.ROOM_PLAN -> {
                    !(minValue == appPrefs.getRoomPlanPointsRangeMinSize() && maxValue == appPrefs.getRoomPlanPointsRangeMaxSize())
                }
            }

        when {
            // Each branch emits SizeTemporaryChanged only when the size actually changes, but
            // always records the range so Save writes what the slider shows.
            defaultScale < minValue -> {
                if (currentPointsSize != minValue) {
                    currentPointsSize = minValue
                    temporaryChanged.accept(
                        PointsSizeAction.SizeTemporaryChanged(currentPointsSize / 100)
                    )
                }
                minSelectedRangeValue = minValue
                maxSelectedRangeValue = maxValue
            }
            defaultScale > maxValue -> {
                if (currentPointsSize != maxValue) {
                    currentPointsSize = maxValue
                    temporaryChanged.accept(
                        PointsSizeAction.SizeTemporaryChanged(currentPointsSize / 100)
                    )
                }
                minSelectedRangeValue = minValue
                maxSelectedRangeValue = maxValue
            }
            else -> {
                if (currentPointsSize != defaultScale) {
                    currentPointsSize = defaultScale
                    temporaryChanged.accept(
                        PointsSizeAction.SizeTemporaryChanged(currentPointsSize / 100)
                    )
                }
                minSelectedRangeValue = minValue
                maxSelectedRangeValue = maxValue
            }
        }

        // The label shows the slider-scale value truncated to an integer, not the divided size.
        findViewById<TextView>(R.id.textViewPointsSizeValue).text =
            currentPointsSize.toInt().toString()
    }

    /**
     * With null defaults the range comes from prefs; with both set, those values replace it.
     * Setting slider values here does not pass the fromUser check, so calculatePointsSize is
     * called directly.
     */
    private fun reset(
        mode: Mode,
        defaultMin: Float? = null,
        defaultMax: Float? = null
    ) {
        when (mode) {
            Mode.ROOM_3D -> {
                minSelectedRangeValue = defaultMin
                    ?: appPrefs.getRoom3dPointsRangeMinSize()
                maxSelectedRangeValue = defaultMax
                    ?: appPrefs.getRoom3dPointsRangeMaxSize()

                findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
                    .values = listOf(minSelectedRangeValue, maxSelectedRangeValue)

                calculatePointsSize(minSelectedRangeValue, maxSelectedRangeValue)
            }
            Mode.ROOM_PLAN -> {
                minSelectedRangeValue = defaultMin
                    ?: appPrefs.getRoomPlanPointsRangeMinSize()
                maxSelectedRangeValue = defaultMax
                    ?: appPrefs.getRoomPlanPointsRangeMaxSize()

                findViewById<CustomRangeBar>(R.id.rangeBar).findViewById<RangeSlider>(R.id.rangeSlider)
                    .values = listOf(minSelectedRangeValue, maxSelectedRangeValue)

                calculatePointsSize(minSelectedRangeValue, maxSelectedRangeValue)
            }
        }
    }

    /**
     * Close and NewSizeSaved carry no data; SizeTemporaryChanged carries the size already divided
     * by 100.
     */
    sealed class PointsSizeAction {
        object Close: PointsSizeAction()
        object NewSizeSaved: PointsSizeAction()
        data class SizeTemporaryChanged(val size: Float): PointsSizeAction()
    }
}

/**
 * Multipliers applied to primitiveNS before scaling by 100 in calculatePointsSize.
 */
private const val ROOM_3D_SCALE_POINTS = 4f
private const val ROOM_PLAN_SCALE_POINTS = 0.6f
