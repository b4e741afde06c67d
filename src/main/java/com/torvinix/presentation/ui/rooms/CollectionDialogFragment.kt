/*
 * Shows a dialog listing a provider's options in a vertical RecyclerView, and hands the adapter's
 * items to onSave when Save is pressed. optionsProvider must be set before the dialog is created:
 * onCreateDialog reads it for the adapter and title, and onResume reads it for sizing. Both Save
 * and Cancel dismiss the dialog.
 */
package com.torvinix.presentation.ui.rooms

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.StubPresenter
import com.torvinix.presentation.presention.base.StubView
import com.torvinix.presentation.ui.base.MviBaseDialogFragment
import com.torvinix.presentation.utils.builder.Selectable

class CollectionDialogFragment<T> : MviBaseDialogFragment<StubView, StubPresenter>() {

    /**
     * Must be assigned before onCreateDialog runs, or reading this lateinit property throws.
     */
    lateinit var optionsProvider: DialogOptionsProvider<T>
    /**
     * Receives every non-null item the adapter holds, in adapter order. When this is null, Save
     * only dismisses.
     */
    var onSave: ((List<Selectable<T>>) -> Unit)? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var inflatedView: View

    override val layoutRes: Int = R.layout.dialog_collection

    override fun createPresenter(): StubPresenter {
        return StubPresenter()
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because AlertDialog supplies the container through setView.
        inflatedView = requireActivity().layoutInflater.inflate(layoutRes, null)
        recyclerView = inflatedView.findViewById(R.id.recycler)
        recyclerView.adapter = optionsProvider.adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL, false)

        inflatedView.findViewById<TextView>(R.id.saveButton).setOnClickListener {
            // Walks every adapter position and drops those where getItemByPos returns null, so
            // five rows with one null give a list of four.
            val list = (0 until optionsProvider.adapter.itemCount).mapNotNull { position ->
                optionsProvider.adapter.getItemByPos(position)
            }
            onSave?.invoke(list)
            dialog?.dismiss()
        }

        inflatedView.findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            dialog?.dismiss()
        }

        // The subscription has no consumer; its Disposable is passed to bind.
        val adapterClicks = optionsProvider.adapter.actions
                .subscribe()

        bind(adapterClicks)

        val builder = AlertDialog.Builder(requireContext())
                .setTitle(optionsProvider.label)

        return builder
                .setView(inflatedView)
                .setCancelable(false)
                .create()
    }

    override fun onResume() {
        super.onResume()
        // Runs after the dialog window exists, and runs again on each resume.
        setPercentSizes(optionsProvider.widthPercents, optionsProvider.heightPercents)
    }

    private fun setPercentSizes(widthPercents: Int, heightPercents: Int) {
        val wmLayoutParams = this.dialog?.window?.attributes
        val point = Point()
        val display = this.activity?.windowManager?.defaultDisplay
        display?.getSize(point)
        // Integer maths: a 1080-pixel width at 90 percent gives 1080 * 90 / 100 = 972.
        wmLayoutParams?.width = point.x * widthPercents / 100
        wmLayoutParams?.height = point.y * heightPercents / 100
        this.dialog?.window?.attributes = wmLayoutParams as WindowManager.LayoutParams
    }

}
