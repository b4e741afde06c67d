/*
 * Runs a drawing screen on top of a screenshot: it reads the picture size and file path from the
 * fragment arguments and binds them into the dependency scope for the presenter. Each
 * DrawingViewState from the presenter goes to render. The first state with initDraw builds the
 * DrawView and wires the control panel to it in both directions. Saving writes the merged bitmap
 * to a cache JPEG and opens a dialog. That dialog's response flows through drawAddedRelay and
 * drawAdded to the presenter, and a later state with drawAdded closes the screen.
 */
package com.torvinix.presentation.ui.rooms.detail.drawing

import android.graphics.Bitmap
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.drawing.DrawingViewState
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.drawing.PaletteColor
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getArgument
import com.torvinix.presentation.extension.rxOnClickListener
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.roomReview.drawing.DrawingPresenter
import com.torvinix.presentation.presention.roomReview.drawing.DrawingView
import com.torvinix.presentation.system.message.SystemMessage
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.DrawMovementControlListener
import com.torvinix.presentation.view.paint.DrawAction
import com.torvinix.presentation.view.paint.DrawView
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_room_drawing.*
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import javax.inject.Inject
import toothpick.Scope
import toothpick.Toothpick
import toothpick.config.Module

class DrawingFragment : MviBaseFragment<DrawingView, DrawingPresenter>(), DrawingView {

    companion object {
        /**
         * Tag used to look up an already shown save dialog, so that repeated clicks do not stack a
         * second one.
         */
        const val SAVE_DRAW_DIALOG = "save draw dialog"
    }

    @Inject
    lateinit var systemMessage: SystemMessage

    private lateinit var drawView: DrawView
    private var isInitialized: Boolean = false

    /**
     * Receives the responses of every save dialog opened from this fragment; drawAdded is its only
     * reader here.
     */
    private val drawAddedRelay: PublishRelay<Boolean> = PublishRelay.create()
    override val layoutRes: Int
        get() = R.layout.fragment_room_drawing


    /**
     * Passes only true responses on to the presenter, so false responses are dropped.
     */
    override fun drawAdded(): Observable<Boolean> {
        return drawAddedRelay.filter { it }

    }

    override fun createPresenter(): DrawingPresenter {
        return scope.getInstance(DrawingPresenter::class.java)

    }

    /**
     * The parameters are read from the arguments at install time and bound as a single instance,
     * so anything created from this scope, including the presenter from createPresenter, can have
     * them injected.
     */
    override fun installModules(scope: Scope) {
        super.installModules(scope)
        val explicationParams = getParams()
        scope.installModules(object : Module() {
            init {
                bind(ExplicationParams::class.java).toInstance(explicationParams)
            }
        })
    }

    /**
     * Any missing argument falls back to a width or height of zero or an empty path instead of
     * failing.
     */
    private fun getParams(): ExplicationParams {
        val width: Int = arguments?.getArgument<Int>("ExplicationWidthKey") ?: 0
        val height: Int = arguments?.getArgument<Int>("ExplicationHeightKey") ?: 0
        val screenShotFilePath: String = arguments?.getArgument<String>("ScreenShotFilePath") ?: ""
        return ExplicationParams(width, height, screenShotFilePath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Toothpick.inject(this, scope)
        // The progress indicator stays up until the first state with initDraw reaches render,
        // which turns it off.
        systemMessage.showProgress(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        zoomBarDraw.hideCenterButton()
        zoomBarDraw.hidePencilButton()
    }

    override fun render(state: DrawingViewState) {
        // The lateinit check makes the setup run once, so later states that still carry initDraw
        // do not add a second DrawView or subscribe the panel again.
        if (state.initDraw && !::drawView.isInitialized) {
            createDrawView(state)
            initDrawPanel()
            systemMessage.showProgress(false)
            setupSeekBar()
        }
        // Checked on every state, independent of the setup branch, so a saved drawing leaves the
        // screen even if initialisation was skipped.
        if (state.drawAdded) {
            requireActivity().onBackPressed()
        }
    }

    private fun createDrawView(state: DrawingViewState) {
        // The view is built in code with no attributes and takes its pixels and screen size from
        // the state before it is added to fill the container.
        drawView = DrawView(requireContext(), null)
        drawView.pixels = state.pixels
        drawView.screenWidth = state.width
        drawView.screenHeight = state.height
        drawView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        draw_screen_container.addView(drawView)
    }

    /**
     * Must run after createDrawView, because every subscription here reads drawView, including the
     * enabled-state streams taken from drawView.action.
     */
    private fun initDrawPanel() {
        bind(changePixelSize().subscribe {
            drawView.setPixelSize(it)
        })
        bind(changeColor().subscribe {
            drawView.setDrawColor(it)
        })
        bind(undo().subscribe {
            drawView.undo()
        })
        bind(redo().subscribe {
            drawView.redo()
        })
        bind(clearAll().subscribe {
            drawView.clearCanvas()
        })
        bind(pencilSelect().subscribe {
            drawView.pencilSelect()
        })
        bind(lasticSelect().subscribe {
            drawView.toggleLastic()
        })

        bind(undoEnabled().subscribe {
            draw_control.undoButtonEnable(it)
        })
        bind(redoEnabled().subscribe {
            draw_control.redoButtonEnable(it)
        })
        bind(trashEnabled().subscribe {
            draw_control.trashButtonEnable(it)
        })

        // The zoom bar starts at 100 before its changes are subscribed.
        zoomBarDraw.setScale(100)
        // Maps the seek bar value onto the draw view's scale range
        bind(zoomBarDraw.changes(0).subscribe {
            drawView.setScale((drawView.maxScale - drawView.minScale) * (drawView.minScale - it) + drawView.minScale)
        })
        bind(zoomBarDraw.eventMaxScale().subscribe {
            drawView.centerObject()
        })
        bind(zoomBarDraw.eventExplicationClick().subscribe {
            requireActivity().onBackPressed()
        })

        controlsPanelDraw.controlsListener = DrawMovementControlListener(drawView)
        bind(saveDrawButton.rxOnClickListener {
            // The JPEG is written before the dialog check, so a click while the dialog is already
            // shown still leaves a new file in the cache.
            val file = createTempFileFromUri()
            if (requireActivity().supportFragmentManager.findFragmentByTag(SAVE_DRAW_DIALOG) == null) {
                val dialog = SaveDrawDialogFragment.newInstance(scope.name.toString(), file.absolutePath)
                dialog.show(requireActivity().supportFragmentManager, SAVE_DRAW_DIALOG)
                // Each dialog response is forwarded into drawAddedRelay and from there to
                // drawAdded.
                bind(dialog.response().subscribe(drawAddedRelay))
                // FragmentManager commits show asynchronously; running pending transactions now
                // lets findFragmentByTag see the dialog on an immediate second click.
                requireActivity().supportFragmentManager.executePendingTransactions()
            }
        })

        collapseControlsBtn.setOnClickListener {
            TransitionManager.beginDelayedTransition(fragmentExplication)
            // The icon is chosen from the visibility before the toggle: a visible panel gets the
            // left arrow and is then hidden, and a hidden one gets the right arrow and is shown.
            collapseControlsBtn.setImageResource(if (linearLayout.visible) R.drawable.ic_left_arrow else R.drawable.ic_right_arrow)
            linearLayout.visible = !linearLayout.visible
        }

        isInitialized = true
    }

    private fun setupSeekBar() {
        val layoutParams = seekBarContainer.layoutParams
        // Makes the container as wide as it is tall, for example 600 by 600 when the height is
        // 600; if layout has not yet run, the height and therefore the width are 0.
        layoutParams.width = seekBarContainer.height
        seekBarContainer.requestLayout()
    }

    private fun createTempFileFromUri(): File {
        val bitmap = drawView.getBitmapImageMerged()
        // A random UUID name keeps each save in its own cache file instead of overwriting an
        // earlier one.
        val file = File(requireContext().cacheDir.absolutePath + File.separator + UUID.randomUUID().toString() + ".jpg")
        val out = FileOutputStream(file)
        // Quality 100 is the highest JPEG setting, used for the merged drawing and screenshot.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        out.flush()
        out.close()
        return file
    }

    /**
     * Each of these helpers narrows the control panel's action stream to one DrawAction type, and
     * every call creates its own subscription.
     */
    private fun changePixelSize(): Observable<Int> {
        return draw_control
                .getAction()
                .ofType(DrawAction.ChangePixelSize::class.java)
                .map { it.pixelSize }
    }

    private fun changeColor(): Observable<PaletteColor> {
        return draw_control
                .getAction()
                .ofType(DrawAction.ChangeColor::class.java)
                .map { it.newColor }
    }

    private fun redo(): Observable<Unit> {
        return draw_control
                .getAction()
                .ofType(DrawAction.Redo::class.java)
                .map { }
    }

    private fun undo(): Observable<Unit> {
        return draw_control
                .getAction()
                .ofType(DrawAction.Undo::class.java)
                .map { }
    }

    private fun clearAll(): Observable<Unit> {
        return draw_control
                .getAction()
                .ofType(DrawAction.ClearAll::class.java)
                .map { }
    }

    private fun pencilSelect(): Observable<Unit> {
        return draw_control
                .getAction()
                .ofType(DrawAction.PencilSelect::class.java)
                .map { }
    }

    private fun lasticSelect(): Observable<Unit> {
        return draw_control
                .getAction()
                .ofType(DrawAction.LasticSelect::class.java)
                .map { }
    }

    /**
     * These streams run the other way, from the draw view's own actions back to enabling or
     * disabling the undo, redo and trash buttons.
     */
    private fun undoEnabled(): Observable<Boolean> {
        return drawView
                .action
                .ofType(DrawAction.UndoEnabled::class.java)
                .map { it.enabled }
    }

    private fun redoEnabled(): Observable<Boolean> {
        return drawView
                .action
                .ofType(DrawAction.RedoEnabled::class.java)
                .map { it.enabled }
    }

    private fun trashEnabled(): Observable<Boolean> {
        return drawView
                .action
                .ofType(DrawAction.ClearAllEnabled::class.java)
                .map { it.enabled }
    }
}
