/*
 * A custom Android view for freehand drawing over a background image, with zoom, panning, an
 * eraser mode and a bounded undo/redo history. Touch points are mapped back through the current
 * scale and offset into bitmap coordinates and built into a DrawPath. When the finger lifts, the
 * path is stored in `paths` together with a snapshot of the stroke bitmap and the PaintOptions
 * used. onDraw replays all stored paths and the in-progress one onto that bitmap, then draws the
 * background and the strokes under one scale transform. Undo, redo and clear swap the stroke
 * bitmap for stored snapshots and report button states through three relays merged into `action`.
 */
package com.torvinix.presentation.view.paint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.drawing.PaletteColor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.view.paint.DrawAction.ClearAllEnabled
import com.torvinix.presentation.view.paint.DrawAction.RedoEnabled
import com.torvinix.presentation.view.paint.DrawAction.UndoEnabled
import io.reactivex.Observable

class DrawView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {
    /**
     * Holds only the strokes and is replaced as a whole by undo, redo and clear, so bitmapCanvas
     * has to be rebuilt each time or drawing would go to the old bitmap.
     */
    lateinit var bitmap: Bitmap
    private lateinit var bitmapCanvas: Canvas
    var screenHeight = 0
    var screenWidth = 0
    /**
     * The background layer. onSizeChanged fills it from pixels, so pixels, screenWidth and
     * screenHeight must be set before the first layout.
     */
    lateinit var bitmapImage: Bitmap
    lateinit var pixels: IntArray
    val maxScale = 2f
    val minScale = 1f
    /**
     * Set by setScale. onDraw scales by it and onTouchEvent divides by it, so on-screen strokes
     * and touch mapping stay in step.
     */
    private var scaleFactor = 0f
    /**
     * Caps consecutive undos at 10. Each undo uses one, and each finished stroke, redo or clear
     * gives one back up to 10. Reaching 0 disables undo.
     */
    private var undoClicksAllowed: Int = 10

    /**
     * Insertion-ordered map of stroke to the bitmap snapshot taken after it and the options it was
     * drawn with. The last entry is the picture currently shown.
     */
    private var paths = LinkedHashMap<DrawPath, Pair<Bitmap, PaintOptions>>()
    /**
     * Copy of paths taken by clearCanvas, so the first undo after a clear can bring the picture
     * back.
     */
    private var lastPaths = LinkedHashMap<DrawPath, Pair<Bitmap, PaintOptions>>()
    /**
     * Entries removed by undo. Redo takes them from the end, and a new touch-down clears them.
     */
    private var undonePaths = LinkedHashMap<DrawPath, Pair<Bitmap, PaintOptions>>()

    private var path = DrawPath()

    private var paintOptions = PaintOptions()
    private val paintBrush = Paint()
    private val paintScreen = Paint()

    private var curX = 0f
    private var curY = 0f
    private var startX = 0f
    private var startY = 0f

    private var isLasticOn = false

    private val undoAllow = PublishRelay.create<UndoEnabled>()
    private val redoAllow = PublishRelay.create<RedoEnabled>()
    private val clearAllAllow = PublishRelay.create<ClearAllEnabled>()

    private val defaultOffsetStep = 20

    private var movementOffsetX = 0
    private var movementOffsetY = 0

    /**
     * Each read builds a new merged stream. hide() lets subscribers only listen, not push events
     * into the relays.
     */
    val action: Observable<DrawAction<*>>
        get() {
            val undo = undoAllow.hide()
            val redo = redoAllow.hide()
            val clearAll = clearAllAllow.hide()

            return Observable.merge(listOf<Observable<out DrawAction<*>>>(undo, redo, clearAll))
        }

    /**
     * paintBrush draws strokes into the bitmap, and changePaint retunes it per stroke. paintScreen
     * is used only to draw the two bitmaps to the screen.
     */
    init {
        paintBrush.apply {
            color = paintOptions.color
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = paintOptions.strokeWidth
            isAntiAlias = true
        }
        paintScreen.apply {
            color = paintOptions.color
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = paintOptions.strokeWidth
            isAntiAlias = true
        }
    }

    /**
     * Layers white, then the background, then the strokes into a new view-sized bitmap at 1:1, so
     * zoom and panning do not affect the result.
     */
    fun getBitmapImageMerged(): Bitmap {
        val bitmapTemp = Bitmap.createBitmap(
            width, height, Bitmap.Config.ARGB_8888
        ).apply {
            eraseColor(Color.WHITE)
        }
        Canvas(bitmapTemp).run {
            drawBitmap(bitmapImage, 0f, 0f, null)
            drawBitmap(bitmap, 0f, 0f, null)
        }
        return bitmapTemp
    }

    fun undo() {
        if (paths.isEmpty() && lastPaths.isNotEmpty()) {
            // Keeps only the newest pre-clear entry. The rest of the old history is dropped, and
            // undo is disabled afterwards.
            paths = linkedMapOf(lastPaths.keys.last() to lastPaths.values.last())
            lastPaths.clear()
            undoAllow.accept(UndoEnabled(false))
            redoAllow.accept(RedoEnabled(true))
            clearAllAllow.accept(ClearAllEnabled(true))
            // A mutable copy is drawn on, so new strokes never change the snapshot kept in paths.
            bitmap =
                paths.values.last().first.copy(Bitmap.Config.ARGB_8888, true)
            bitmapCanvas = Canvas(bitmap)
            invalidate()
            bitmap = createBitmapCopy()
            bitmapCanvas = Canvas(bitmap)
            invalidate()
            return
        }

        if (paths.isEmpty()) return

        if (undoClicksAllowed >= 1) {
            undoClicksAllowed--
            if (undoClicksAllowed == 0) undoAllow.accept(UndoEnabled(false))

            val lastPath = paths.values.lastOrNull()
            val lastKey = paths.keys.lastOrNull()
            // The newest entry moves to undonePaths, and the view then shows the snapshot of the
            // entry before it.
            lastKey?.let { paths.remove(it) }

            if (lastPath != null && lastKey != null) {
                undonePaths.put(lastKey, lastPath)
                redoAllow.accept(RedoEnabled(true))
            }

            // If no strokes remain, the canvas becomes a blank bitmap and undo and clear are
            // disabled.
            if (paths.isEmpty()) {
                bitmap = Bitmap.createBitmap(
                    width, height, Bitmap.Config.ARGB_8888
                )
                bitmapCanvas = Canvas(bitmap)
                undoAllow.accept(UndoEnabled(false))
                clearAllAllow.accept(ClearAllEnabled(false))
            } else {
                bitmap =
                    paths.values.last().first.copy(Bitmap.Config.ARGB_8888, true)
                bitmapCanvas = Canvas(bitmap)
                clearAllAllow.accept(ClearAllEnabled(true))
            }
            invalidate()
        }
    }

    fun redo() {
        // With nothing to redo, this falls back to clearing the canvas.
        if (undonePaths.keys.isEmpty()) {
            clearCanvas()
            invalidate()
            return
        }
        val lastKey = undonePaths.keys.last()
        val lastPath = undonePaths.values.last()
        addPath(lastKey, lastPath)

        if (undoClicksAllowed < 10) undoClicksAllowed++
        bitmap = paths.values.last().first.copy(Bitmap.Config.ARGB_8888, true)
        bitmapCanvas = Canvas(bitmap)
        invalidate()
        bitmap = createBitmapCopy()
        bitmapCanvas = Canvas(bitmap)
        undonePaths.remove(lastKey)
        if (undonePaths.isEmpty()) redoAllow.accept(RedoEnabled(false))
        invalidate()
    }

    fun clearCanvas() {
        // Copying before the clear is what gives undo's first branch something to restore.
        lastPaths = LinkedHashMap(paths)
        path.reset()
        paths.clear()
        undonePaths.clear()
        if (undoClicksAllowed < 10) undoClicksAllowed++
        clearAllAllow.accept(ClearAllEnabled(false))
        redoAllow.accept(RedoEnabled(false))
        undoAllow.accept(UndoEnabled(true))
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmapCanvas = Canvas(bitmap)
        invalidate()
    }

    /**
     * If the map holds more than 10 entries, the oldest is removed before inserting, so it holds
     * at most 11. For example, size 11 drops to 10 and then goes back to 11.
     */
    private fun addPath(lastKey: DrawPath, lastPathAndBitmap: Pair<Bitmap, PaintOptions>) {
        if (paths.size > 10) {
            paths.remove(paths.keys.first())
        }
        paths.put(lastKey, lastPathAndBitmap)
        undoAllow.accept(
            UndoEnabled(true)
        )
        clearAllAllow.accept(
            ClearAllEnabled(true)
        )
    }

    /**
     * Only the live paintOptions changes. Finished strokes keep their own options because actionUp
     * replaces that object. Values not listed leave the color as it is.
     */
    fun setDrawColor(color: PaletteColor) {
        when (color) {
            PaletteColor.BLACK -> paintOptions.color = getColor(R.color.palette_black)
            PaletteColor.GRAY -> paintOptions.color = getColor(R.color.palette_gray)
            PaletteColor.WHITE -> paintOptions.color = getColor(R.color.palette_white)
            PaletteColor.PINK -> paintOptions.color = getColor(R.color.palette_pink)
            PaletteColor.BLUE -> paintOptions.color = getColor(R.color.palette_blue)
            PaletteColor.GREEN -> paintOptions.color = getColor(R.color.palette_green)
            PaletteColor.YELLOW -> paintOptions.color = getColor(R.color.palette_yellow)
            PaletteColor.ORANGE -> paintOptions.color = getColor(R.color.palette_orange)
            PaletteColor.RED -> paintOptions.color = getColor(R.color.palette_red)
            else -> {}
        }
    }

    fun setPixelSize(size: Int) {
        paintOptions.strokeWidth = size.toFloat()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The stroke bitmap is recreated blank, but paths is kept, so onDraw paints every stored
        // stroke onto it again.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmapImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The screenWidth by screenHeight block is copied right-aligned at the top. For example,
        // width 1080 with screenWidth 1000 starts at x = 80. It requires screenWidth ≤ width,
        // screenHeight ≤ height and enough pixels, or setPixels throws.
        bitmapImage.setPixels(
            pixels,
            0, screenWidth,
            width - screenWidth,
            0,
            screenWidth,
            screenHeight
        )
        bitmapCanvas = Canvas(bitmap)
        invalidate()
    }

    fun toggleLastic() {
        // In erase mode, changePaint draws strokes made with these options in CLEAR mode. They
        // remove stroke pixels only, because the background is a separate bitmap.
        isLasticOn = true
        paintOptions.isLasticOn = true
        invalidate()
    }

    fun pencilSelect() {
        isLasticOn = false
        paintOptions.isLasticOn = false
        invalidate()
    }

    fun setScale(scale: Float) {
        scaleFactor = scale
        // At scale 1 the view is not zoomed, so any pan offset is reset.
        if (scale == 1f) {
            movementOffsetX = 0
            movementOffsetY = 0
        }
        invalidate()
    }

    fun centerObject() {
        movementOffsetX = 0
        movementOffsetY = 0
        invalidate()
    }

    fun moveUp() {
        // Step = (maxScale − scaleFactor).toInt() + 20. At scale 1 that is 21, and at 1.5 it is
        // 20. The limit is checked before stepping, so the offset can pass −height/2 by one step,
        // and the next call snaps it back without invalidating.
        if (movementOffsetY >= -(height / 2)) {
            movementOffsetY -= (maxScale - scaleFactor).toInt() + defaultOffsetStep
            invalidate()
        } else {
            movementOffsetY = -(height / 2)
        }
    }

    /**
     * Same stepping and snapping as moveUp, toward +height/2.
     */
    fun moveDown() {
        if (movementOffsetY <= (height / 2)) {
            movementOffsetY += (maxScale - scaleFactor).toInt() + defaultOffsetStep
            invalidate()
        } else {
            movementOffsetY = (height / 2)
        }
    }

    /**
     * Same as moveUp on the horizontal axis, limited by −width/2.
     */
    fun moveLeft() {
        if (movementOffsetX >= -(width / 2)) {
            movementOffsetX -= (maxScale - scaleFactor).toInt() + defaultOffsetStep
            invalidate()
        } else {
            movementOffsetX = -(width / 2)
        }
    }

    /**
     * Same as moveUp on the horizontal axis, limited by +width/2.
     */
    fun moveRight() {
        if (movementOffsetX <= (width / 2)) {
            movementOffsetX += (maxScale - scaleFactor).toInt() + defaultOffsetStep
            invalidate()
        } else {
            movementOffsetX = (width / 2)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        clipBounds = canvas.clipBounds
        canvas.save()
        // The pivot is the view centre shifted by the pan offsets, so panning moves the point the
        // zoom centres on.
        canvas.scale(
            scaleFactor,
            scaleFactor,
            (width / 2).toFloat() + movementOffsetX,
            (height / 2).toFloat() + movementOffsetY
        )
        canvas.drawBitmap(bitmapImage, 0f, 0f, paintScreen)
        // Every stored stroke is drawn into the stroke bitmap again on each frame, with its own
        // paint, before the stroke in progress.
        for ((key, value) in paths) {
            changePaint(value.second)
            bitmapCanvas.drawPath(key, paintBrush)
        }
        changePaint(paintOptions)
        bitmapCanvas.drawPath(path, paintBrush)
        canvas.drawBitmap(bitmap, 0f, 0f, paintScreen)
        canvas.restore()
    }

    /**
     * In erase mode the color is left unchanged, because CLEAR ignores it. Stroke width is always
     * taken from the options.
     */
    private fun changePaint(paintOptions: PaintOptions) {
        if (paintOptions.isLasticOn) {
            paintBrush.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        } else {
            paintBrush.xfermode = null
            paintBrush.color = paintOptions.color
        }
        paintBrush.strokeWidth = paintOptions.strokeWidth
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Map the touch point from the scaled, shifted view back to bitmap coordinates
        val newTouchX =
            ((event.x - ((width / 2) - movementOffsetX * (scaleFactor - minScale))) / scaleFactor + (width / 2))
        val newTouchY =
            ((event.y - ((height / 2) - movementOffsetY * (scaleFactor - minScale))) / scaleFactor + (height / 2))
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = newTouchX
                startY = newTouchY
                actionDown(newTouchX, newTouchY)
                // Starting a new stroke discards the redo history.
                undonePaths.clear()
                redoAllow.accept(RedoEnabled(false))
            }
            MotionEvent.ACTION_UP -> {
                actionUp()
            }
            MotionEvent.ACTION_MOVE -> {
                actionMove(newTouchX, newTouchY)
            }
        }
        invalidate()
        // Returning true keeps MOVE and UP events coming after DOWN.
        return true
    }

    private fun actionUp() {
        path.lineTo(curX, curY)
        // A tap without movement leaves a zero-length path, so a tiny 1 by 2 loop is added to make
        // a visible dot.
        if (startX == curX && startY == curY) {
            path.lineTo(curX, curY + 2)
            path.lineTo(curX + 1, curY + 2)
            path.lineTo(curX + 1, curY)
        }
        // The snapshot copies the bitmap as onDraw last left it, with the in-progress path already
        // drawn in.
        val newBitmap = createBitmapCopy()
        addPath(
            path,
            Pair(
                newBitmap, paintOptions
            )
        )
        if (undoClicksAllowed < 10) undoClicksAllowed++
        path = DrawPath()
        // A fresh options object, so later color, width or eraser changes do not alter the options
        // stored with this stroke.
        paintOptions =
            PaintOptions(
                color = paintOptions.color,
                strokeWidth = paintOptions.strokeWidth,
                isLasticOn = paintOptions.isLasticOn
            )
    }

    private fun createBitmapCopy(): Bitmap {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }


    private fun actionDown(x: Float, y: Float) {
        path.reset()
        path.moveTo(x, y)
        curX = x
        curY = y
    }

    private fun actionMove(x: Float, y: Float) {
        // Smooths the line. The previous point is the control point, and the curve ends halfway to
        // the new point. For example, moving from (0,0) to (10,20) ends the curve at (5,10).
        path.quadTo(
            curX,
            curY,
            (x + curX) / 2,
            (y + curY) / 2
        )
        curX = x
        curY = y
    }

}
