/*
 * Shows a non-cancelable sync prompt built from three arguments that newInstance packs into the
 * bundle: the last sync date text, whether that sync succeeded, and a server date string.
 * onCreateDialog reads the license expiry date and its display text from the Toothpick scope "app
 * module scope", fills in the sync message, and then compares the server date with the license
 * date to pick one of three layouts. Both buttons send a SyncEventClick through the click callback
 * and then dismiss. The presenter is a stub, so all of this logic lives in the fragment.
 */
package com.torvinix.presentation.ui.auth.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.hannesdorfmann.mosby3.mvi.MviDialogFragment
import com.torvinix.data.toothpick.qualifier.LicenseDate
import com.torvinix.data.toothpick.qualifier.LicenseDateStr
import com.torvinix.domain.event.SyncEventClick
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.visible
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import java.util.Date
import org.joda.time.DateTime
import toothpick.Toothpick

private const val DATE_LAST_SYNC = "date last sync"
private const val SUCCESS_LAST_SYNC = "success last sync"
private const val SERVER_DATE = "server date"

class RequiredSyncDialog : MviDialogFragment<StubView, StubPresenter>(), StubView {

    private lateinit var inflatedView: View
    private lateinit var licenseDate: Date
    private lateinit var licenseDateStr: String

    /**
     * An empty result, whether the argument is missing or was passed as "", is read by
     * onCreateDialog as "never synced" and selects the first_time_sync text.
     */
    private fun getDateLastSync() = arguments?.getString(DATE_LAST_SYNC, "") ?: ""

    /**
     * Falls back to false when the arguments or the key are absent, which selects the failed-sync
     * wording whenever a last sync date is present.
     */
    private fun getSuccessLastSync() = arguments?.getBoolean(SUCCESS_LAST_SYNC) ?: false

    /**
     * Returns null for a missing or empty string, which means the license check is skipped.
     * Otherwise Joda DateTime.parse reads the text and throws on malformed input. The when block
     * below calls this up to three times, and each call parses the string again.
     */
    private fun getServerDate() = arguments?.getString(SERVER_DATE)?.let {
        if (it.isNotEmpty())
            DateTime.parse(it).toDate()
        else null
    }

    companion object {
        fun newInstance(date: String, success: Boolean, serverDate: String, onClickAction: (SyncEventClick) -> Unit): RequiredSyncDialog {
            val args = Bundle()
            args.putString(DATE_LAST_SYNC, date)
            args.putBoolean(SUCCESS_LAST_SYNC, success)
            args.putString(SERVER_DATE, serverDate)
            val fragment = RequiredSyncDialog()
            // The callback lives only in this field, not in the arguments bundle; a fragment
            // recreated by the system after a configuration change gets it again from the caller.
            fragment.click = onClickAction
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Starts as a no-op, so if no caller assigns it, both buttons still dismiss the dialog but
     * report nothing.
     */
    var click: (SyncEventClick) -> Unit = {}

    /**
     * Create and return your presenter instance here.
     *
     * @return MviPresenter instance
     */
    override fun createPresenter(): StubPresenter { return StubPresenter() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.dialog_required_sync, container, false)
        isCancelable = false
        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Both values are looked up by their qualifier class names before any views are touched,
        // because the lateinit fields are read in the when block below.
        licenseDate = Toothpick.openScope("app module scope").getInstance(Date::class.java, LicenseDate::class.java.name) as Date
        licenseDateStr = Toothpick.openScope("app module scope").getInstance(String::class.java, LicenseDateStr::class.java.name) as String
        val builder = AlertDialog.Builder(requireContext())
        var inflater = requireActivity().layoutInflater
        // Inflated with a null parent because AlertDialog.Builder takes the view through setView
        // before create() is called.
        inflatedView = inflater.inflate(R.layout.dialog_required_sync, null)
        isCancelable = false
        // There are three outcomes. A non-empty date with success uses last_title_date_sync, a
        // non-empty date after a failed sync uses last_title_date_bad_sync, and an empty date uses
        // first_time_sync.
        inflatedView.findViewById<TextView>(R.id.syncText).text = if (getDateLastSync().isNotEmpty())
             if (getSuccessLastSync())
                getString(R.string.last_title_date_sync, getDateLastSync())
            else
                 getString(R.string.last_title_date_bad_sync, getDateLastSync())
         else
             getString(R.string.first_time_sync)

        // syncTextAlt gets the same text so that the branch below can show either view without
        // building the message again.
        inflatedView.findViewById<TextView>(R.id.syncTextAlt).text = inflatedView.findViewById<TextView>(R.id.syncText).text
        inflatedView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            click(SyncEventClick.CANCEL)
            dismiss()
        }
        inflatedView.findViewById<TextView>(R.id.syncBtn).setOnClickListener {
            click(SyncEventClick.PERFORM)
            dismiss()
        }

        //check if the license has expired by the server date
        when {
            (getServerDate() != null && getServerDate()!! <= licenseDate) -> {
                (inflatedView.findViewById<ImageView>(R.id.ic_warning)).visibility = View.INVISIBLE
                (inflatedView.findViewById<TextView>(R.id.licenseError)).visibility = View.INVISIBLE
                (inflatedView.findViewById<TextView>(R.id.syncBtn)).visible = true
                (inflatedView.findViewById<TextView>(R.id.syncText)).visibility = View.INVISIBLE
                (inflatedView.findViewById<TextView>(R.id.syncTextAlt)).visible = true
            }
            // This branch is reached when the server date is later than the license date, meaning
            // the license has expired. It shows the warning icon and the license_expires message
            // with licenseDateStr, and hides the sync button so only cancel is left. A server date
            // equal to the license date still falls into the first branch because that check uses
            // <=. With no server date at all, the else branch shows syncText and the sync button
            // with no warning.
            getServerDate() != null -> {
                (inflatedView.findViewById<ImageView>(R.id.ic_warning)).visibility = View.VISIBLE
                (inflatedView.findViewById<TextView>(R.id.licenseError)).visibility = View.VISIBLE
                (inflatedView.findViewById<TextView>(R.id.syncBtn)).visible = false
                (inflatedView.findViewById<TextView>(R.id.syncText)).visible = true
                (inflatedView.findViewById<TextView>(R.id.syncTextAlt)).visibility = View.INVISIBLE

                (inflatedView.findViewById<TextView>(R.id.licenseError)).text = getString(R.string.license_expires, licenseDateStr)
            }
            else -> {
                (inflatedView.findViewById<TextView>(R.id.syncTextAlt)).visibility = View.INVISIBLE
                (inflatedView.findViewById<TextView>(R.id.licenseError)).visibility = View.INVISIBLE
                (inflatedView.findViewById<ImageView>(R.id.ic_warning)).visibility = View.INVISIBLE
                (inflatedView.findViewById<TextView>(R.id.syncText)).visible = true
                (inflatedView.findViewById<TextView>(R.id.syncBtn)).visible = true
            }
        }

        builder.setView(inflatedView)
        return builder.create()
    }
}
