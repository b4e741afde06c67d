/*
 * Shows a progress dialog for a synchronization run, driven by an MVI presenter. onCreateDialog
 * inflates the layout itself and stores it in inflatedView, which every render helper and
 * cancelIntent read, so the dialog must be created before either is used. The presenter takes
 * cancel clicks from cancelIntent and pushes SyncProcessViewState into render, which fills the
 * hint and duration text and five stage rows, then sets buttons and colors from the overall
 * status. The login argument is bound into the Toothpick scope under the Login qualifier name.
 * onCancel and onClose tell the caller which button ended the dialog.
 */
package com.torvinix.presentation.ui.auth.dialog

import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group

import com.jakewharton.rxbinding2.view.clicks
import com.torvinix.data.toothpick.qualifier.Login
import com.torvinix.domain.entity.synchronization.SyncProcessViewState
import com.torvinix.domain.entity.synchronization.SyncProcessViewState.Step
import com.torvinix.domain.entity.synchronization.SynchronizationStatus
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.doNothing
import com.torvinix.presentation.extension.setTextColorIfNotEqual
import com.torvinix.presentation.extension.setTextIfNotEqual
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.extension.toStringWithCommas
import com.torvinix.presentation.presention.auth.SyncProcessPresenter
import com.torvinix.presentation.presention.auth.SyncProcessView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment

import io.reactivex.Observable

import java.math.RoundingMode

import org.joda.time.DateTime

import toothpick.Scope
import toothpick.config.Module

class SyncProcessDialogFragment : MviBaseDialogFragment<SyncProcessView, SyncProcessPresenter>(), SyncProcessView {

    /**
     * Assigned only in onCreateDialog; as a lateinit property, reading it earlier from
     * cancelIntent or render throws UninitializedPropertyAccessException.
     */
    private lateinit var inflatedView : View
    override val layoutRes = R.layout.dialog_fragment_sync_progress

    /**
     * Called from render when a state arrives with canceled set, just before dismiss; a no-op by
     * default.
     */
    var onCancel: () -> Unit = {}
    /**
     * Called by the close button's click listener, just before dismiss; a no-op by default.
     */
    var onClose : () -> Unit = {}

    companion object {
        private const val LOGIN = "login"
        private const val TABLET_NAME = "tablet name"
        /**
         * Null inputs are replaced, so the Bundle always holds all three keys: the scope name
         * becomes "data module scope", and the login and tablet name become empty strings.
         */
        fun newInstance(
            parentScope: String? = null,
            login: String? = null,
            tabletName: String? = null,
            onCancelListener: () -> Unit,
            onCloseListener : () -> Unit
        ): SyncProcessDialogFragment {
            return SyncProcessDialogFragment().apply {
                arguments = Bundle().apply {
                    putString("parent_scope_name", parentScope ?: "data module scope")
                    putString(TABLET_NAME, tabletName ?: "")
                    putString(LOGIN ,login ?: "")
                }
                // These callbacks live only as fields and are not written to the arguments Bundle;
                // a fragment rebuilt by the system gets them again from the caller.
                onCancel = onCancelListener
                onClose = onCloseListener
            }
        }
    }

    /**
     * Binds a String named after the Login qualifier to the stored login. Because newInstance
     * writes "" for a missing login, the bound value is null only when the fragment has no
     * arguments at all.
     */
    override fun installModules(scope: Scope) {
        scope.installModules(object : Module() {
            init {
                bind(String::class.java)
                    .withName(Login::class.java.name)
                    .toInstance(arguments?.getString(LOGIN))
            }
        })
    }

    /**
     * Emits Unit for each tap on the cancel button; it reads inflatedView, so the dialog must
     * already be created.
     */
    override fun cancelIntent(): Observable<Unit> {
       return  inflatedView.findViewById<TextView>(R.id.cancelButtonSync).clicks()
    }

    override fun createPresenter(): SyncProcessPresenter = scope.getInstance(SyncProcessPresenter::class.java)

    /**
     * Turning off cancelable before the base view is built means the back key cannot dismiss the
     * dialog. Together with the AlertDialog settings in onCreateDialog, only the two buttons and a
     * canceled state can close it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Sizes the window as a share of the display, with integer math that multiplies before
     * dividing. For example, a 1920x1200 display at 65 and 70 percent gives 1248 by 840. If the
     * dialog or its window is null, the apply block does not run.
     */
    private fun setPercentSizes(widthPercents: Int, heightPercents: Int) {
        val params = dialog?.window?.attributes
        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)
        params?.width = size.x * widthPercents / 100
        params?.height = size.y * heightPercents / 100
        dialog?.window?.apply {
            attributes = params as WindowManager.LayoutParams
        }
    }


    /**
     * Runs on every resume, so the size is taken again from the current display, for example after
     * a rotation.
     */
    override fun onResume() {
        setPercentSizes(65, 70)
        super.onResume()
    }


    /**
     * A canceled state fires onCancel and dismiss but does not return, so the rest of the state is
     * still rendered. The status pass runs last, so its button changes win. For example, a
     * completed pending row hides cancel, but a Started status shows it again.
     */
    override fun render(state: SyncProcessViewState) {
        with(state) {
            if (this.canceled) {
                onCancel()
                dismiss()
            }
            renderHint(processStateHint)
            renderDuration(totalTimeStr)
            renderPending(pendingState)
            renderRollBack(rollBackState)
            renderDischarging(dischargingState)
            renderLoading(loadingState)
            renderProcessing(processingState)
            renderFromSyncState(this)
        }
    }

    private fun renderHint(message: String) {
        val hint = inflatedView.findViewById<TextView>(R.id.pendingHintTV)
        hint.setTextIfNotEqual(message)
    }

    private fun renderDuration(time: String) {
        val timePassed = inflatedView.findViewById<TextView>(R.id.timePassedTV)
        timePassed.setTextIfNotEqual(getString(R.string.timePassedSinceBegin, time))
    }

    /**
     * PENDING leaves the row as the layout or earlier renders left it. IN_PROCESS also shows
     * devicesBefore, the count of devices ahead in the wait. COMPLETED hides the cancel button.
     * ERROR changes only the text and keeps the previous color.
     */
    private fun renderPending(state: SyncProcessViewState.StageState) {
        when (state.step) {
            Step.PENDING -> doNothing()
            Step.IN_PROCESS -> {
                inflatedView.findViewById<TextView>(R.id.pendingStatus)
                    .setTextIfNotEqual(getString(R.string.waitStatusPending, state.timeStr, state.devicesBefore))
                inflatedView.findViewById<TextView>(R.id.pendingStatus).setTextColorIfNotEqual(R.color.colorAccent)
            }
            Step.COMPLETED -> {
                inflatedView.findViewById<TextView>(R.id.cancelButtonSync).visible = false
                inflatedView.findViewById<TextView>(R.id.pendingStatus)
                    .setTextIfNotEqual(getString(R.string.completedStatusMiddle, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.pendingStatus).setTextColorIfNotEqual(R.color.darkGreen)
            }
            Step.ERROR -> {
                inflatedView.findViewById<TextView>(R.id.pendingStatus)
                    .setTextIfNotEqual(getString(R.string.errorStatus, state.timeStr))
            }
            else -> {}
        }
    }

    /**
     * Follows the same scheme as the other stage rows: accent color while in process, dark green
     * when completed, and for ERROR a text change without a color change.
     */
    private fun renderRollBack(state: SyncProcessViewState.StageState) {
        when (state.step) {
            Step.PENDING -> doNothing()
            Step.IN_PROCESS -> {
                inflatedView.findViewById<TextView>(R.id.rollBackStatus)
                    .setTextIfNotEqual(getString(R.string.processStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.rollBackStatus).setTextColorIfNotEqual(R.color.colorAccent)
            }
            Step.COMPLETED -> {
                inflatedView.findViewById<TextView>(R.id.rollBackStatus)
                    .setTextIfNotEqual(getString(R.string.completedStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.rollBackStatus).setTextColorIfNotEqual(R.color.darkGreen)
            }
            Step.ERROR -> {
                inflatedView.findViewById<TextView>(R.id.rollBackStatus)
                    .setTextIfNotEqual( getString(R.string.errorStatus, state.timeStr))
            }
            else -> {}
        }
    }

    /**
     * Same per-step handling as the rollback row, applied to the discharging status view.
     */
    private fun renderDischarging(state: SyncProcessViewState.StageState) {
        when (state.step) {
            Step.PENDING -> doNothing()
            Step.IN_PROCESS -> {
                inflatedView.findViewById<TextView>(R.id.dischargingStatus)
                    .setTextIfNotEqual(getString(R.string.processStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.dischargingStatus).setTextColorIfNotEqual(R.color.colorAccent)
            }
            Step.COMPLETED -> {
                inflatedView.findViewById<TextView>(R.id.dischargingStatus)
                    .setTextIfNotEqual(getString(R.string.completedStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.dischargingStatus).setTextColorIfNotEqual(R.color.darkGreen)
            }
            Step.ERROR -> {
                inflatedView.findViewById<TextView>(R.id.dischargingStatus)
                    .setTextIfNotEqual(getString(R.string.errorStatus, state.timeStr))
            }
            else -> {}
        }
    }

    /**
     * Same per-step handling as the rollback row, applied to the loading status view.
     */
    private fun renderLoading(state: SyncProcessViewState.StageState) {
        when (state.step) {
            Step.PENDING -> doNothing()
            Step.IN_PROCESS -> {
                inflatedView.findViewById<TextView>(R.id.loadingStatus)
                    .setTextIfNotEqual(getString(R.string.processStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.loadingStatus).setTextColorIfNotEqual(R.color.colorAccent)
            }
            Step.COMPLETED -> {
                inflatedView.findViewById<TextView>(R.id.loadingStatus)
                    .setTextIfNotEqual(getString(R.string.completedStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.loadingStatus).setTextColorIfNotEqual(R.color.darkGreen)
            }
            Step.ERROR -> {
                inflatedView.findViewById<TextView>(R.id.loadingStatus)
                    .setTextIfNotEqual(getString(R.string.errorStatus, state.timeStr))
            }
            else -> {}
        }
    }

    /**
     * Null attribute counts count as 0. Counts appear only when the total is above 200,000. For
     * example, a total of 1,234,567 with 250,001 processed is scaled to 1.234567 and 0.250001,
     * which round up to 1.3 and 0.3. A total of 200,000 or less gets the plain in-process text.
     */
    private fun renderProcessing(state: SyncProcessViewState.StageState) {
        when (state.step) {
            Step.IN_PROCESS -> {
                val total = state.totalAttributes ?: 0
                val processed = state.processedAttributes ?: 0
                // Large attribute counts are shown in millions
                if (total > 200_000) {
                    val totalProcessed = roundToNearestDecimal(total / 1_000_000.0)
                    val processedStr = roundToNearestDecimal(processed / 1_000_000.0)
                    inflatedView.findViewById<TextView>(R.id.processingStatus)
                        .setTextIfNotEqual(
                        getString(
                            R.string.processAttributesStatus,
                            state.timeStr,
                            processedStr,
                            totalProcessed
                        )
                    )
                } else {
                    inflatedView.findViewById<TextView>(R.id.processingStatus)
                        .setTextIfNotEqual(
                        getString(
                            R.string.processStatus,
                            state.timeStr
                        )
                    )
                }
                inflatedView.findViewById<TextView>(R.id.processingStatus).setTextColorIfNotEqual(R.color.colorAccent)
            }
            Step.COMPLETED -> {
                inflatedView.findViewById<TextView>(R.id.processingStatus)
                    .setTextIfNotEqual(getString(R.string.completedStatus, state.timeStr))
                inflatedView.findViewById<TextView>(R.id.processingStatus).setTextColorIfNotEqual(R.color.darkGreen)
            }
            Step.ERROR -> {
                inflatedView.findViewById<TextView>(R.id.processingStatus)
                    .setTextIfNotEqual(getString(R.string.errorStatus, state.timeStr))
            }
            Step.PENDING -> {}
        }
    }

    /**
     * Converts through the Double's decimal text into a BigDecimal, so the rounding works on the
     * printed digits. RoundingMode.UP rounds away from zero at one decimal, so any remainder bumps
     * the digit: 0.01 becomes 0.1, and 2.0 stays 2.0.
     */
    private fun roundToNearestDecimal(value: Double): String {
        val bigDecimal = value.toString().toBigDecimal().setScale(1, RoundingMode.UP)
        return bigDecimal.toDouble().toStringWithCommas()
    }


    /**
     * Statuses matching none of these types leave the buttons and colors as earlier renders set
     * them.
     */
    private fun renderFromSyncState(state: SyncProcessViewState) {
        when (state.status) {
            is SynchronizationStatus.Started                -> renderStarted()
            is SynchronizationStatus.HasUnhandledErrors     -> renderUnhandledErrors()
            is SynchronizationStatus.Error                  -> renderError()
            is SynchronizationStatus.EndStatus              -> renderEnd()
            else                                            -> {}
        }
    }

    /**
     * Stamps the device's current date and time on each render with a Started status, so the shown
     * start time follows the latest such render.
     */
    private fun renderStarted() {
        val now = DateTime.now()
        val dateStr = now.toString("dd.MM.yyyy")
        val timeStr = now.toString("HH:mm:ss")
        inflatedView.findViewById<TextView>(R.id.startTime)
            .setTextIfNotEqual(getString(R.string.syncStartedDate, dateStr, timeStr))
        inflatedView.findViewById<TextView>(R.id.cancelButtonSync).visible = true
    }

    /**
     * Swaps the cancel button for the close button and colors the hint with the error color.
     */
    private fun renderError() {
        inflatedView.findViewById<TextView>(R.id.cancelButtonSync).visible = false
        inflatedView.findViewById<TextView>(R.id.closeButtonSync).visible = true
        inflatedView.findViewById<TextView>(R.id.pendingHintTV).setTextColorIfNotEqual(R.color.loginErrorField)
        inflatedView.findViewById<TextView>(R.id.timePassedTV).setTextColorIfNotEqual(R.color.black)
    }

    /**
     * Shows the close button and turns the hint green. Cancel button visibility is left as earlier
     * steps set it.
     */
    private fun renderEnd() {
        inflatedView.findViewById<TextView>(R.id.closeButtonSync).visible = true
        inflatedView.findViewById<TextView>(R.id.pendingHintTV).setTextColorIfNotEqual(R.color.darkGreen)
        inflatedView.findViewById<TextView>(R.id.timePassedTV).setTextColorIfNotEqual(R.color.black)
    }

    /**
     * Hides the whole allGroup block and the start time, leaving only the close button for the
     * user.
     */
    private fun renderUnhandledErrors() {
        inflatedView.findViewById<Group>(R.id.allGroup).visible = false
        inflatedView.findViewById<TextView>(R.id.closeButtonSync).visible = true
        inflatedView.findViewById<TextView>(R.id.cancelButtonSync).visible = false
        inflatedView.findViewById<TextView>(R.id.startTime).visible = false
    }


    /**
     * The layout is inflated with no parent because the AlertDialog hosts it through setView. This
     * assignment is what makes inflatedView usable for render and cancelIntent. The close listener
     * calls onClose before dismiss. The title uses the tablet name, which is "" when none was
     * given.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = this.requireActivity().layoutInflater
        inflatedView = inflater.inflate(layoutRes, null)
        val tabletName = arguments?.getString(TABLET_NAME)
        inflatedView.findViewById<TextView>(R.id.closeButtonSync).setOnClickListener {
            onClose()
            dismiss()

        }
        // setCancelable(false) and setCanceledOnTouchOutside(false) stop back presses and taps
        // outside the dialog from closing it.
        return AlertDialog.Builder(requireContext()).setTitle(getString(R.string.sync_string, tabletName))
            .setView(inflatedView)
            .setCancelable(false)
            .create()
            .apply {
                setCanceledOnTouchOutside(false)
            }
    }
}
