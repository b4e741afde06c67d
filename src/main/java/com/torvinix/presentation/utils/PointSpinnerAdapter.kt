/*
 * Spinner adapter for points that decorates each row's spinnerTextView from the item's flags: a
 * done icon for performed points, bold text for points in issue context and, in the dropdown only,
 * accent colouring and a measurement marker. The set of point uuids that have measurements is
 * replaced as a whole through setMeasures. Items that aren't PointWithCoordinates are shown plain.
 */
package com.torvinix.presentation.utils

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.presentation.R

class PointSpinnerAdapter(context: Context) : SpinnerAdapter(context, items = ArrayList()) {
    // have measurements associated with these points
    private val measures: MutableSet<String> = mutableSetOf()
    /**
     * Only replaces the set and does not itself request a redraw; rows pick up the change when
     * they are next bound.
     */
    fun setMeasures(newMeasures: Set<String>) {
        measures.clear()
        measures.addAll(newMeasures)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)

        val item = getItem(position)
        if (item is PointWithCoordinates && item.pointPerformed) {
            val performedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_done_white_24dp)
            // setCompoundDrawables draws nothing without bounds, so a fixed 24 by 24 pixel rect is
            // set first.
            performedDrawable?.bounds = Rect(0, 0, 24, 24)
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setCompoundDrawables(performedDrawable, null, null, null)
        } else {
            // Rows may be recycled, so every branch resets the icon and typeface that a previous
            // item may have left.
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setCompoundDrawables(null, null, null, null)
        }
        if (item is PointWithCoordinates && item.inIssueContext) {
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setTypeface(view.findViewById<TextView>(R.id.spinnerTextView).typeface, Typeface.BOLD)
        } else {
            view.findViewById<TextView>(R.id.spinnerTextView).setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)

        val item = getItem(position)
        var performedDrawable: Drawable? = null
        if (item is PointWithCoordinates && item.pointPerformed) {
            performedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_done_blue_24dp)
            performedDrawable?.bounds = Rect(0, 0, 24, 24)
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setTextColor(context.getColor(R.color.colorAccent))
        } else {
            // The accent or black colour is always set so a recycled row doesn't keep the other
            // item's colour.
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setTextColor(context.getColor(R.color.black))
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setCompoundDrawables(null, null, null, null)
        }
        var hasMeasurement: Drawable? = null
        // The left slot holds the done icon and the right slot the measurement marker; either
        // stays null when its condition fails, so a measured but unperformed point shows only the
        // right marker.
        if (item is PointWithCoordinates && measures.contains(item.uuid)) {
            hasMeasurement = ContextCompat.getDrawable(context, R.drawable.circle_measure_edited)
            hasMeasurement?.bounds = Rect(0, 0, 24, 24)
        }
        view.findViewById<TextView>(R.id.spinnerTextView)
                .setCompoundDrawables(performedDrawable, null, hasMeasurement, null)

        if (item is PointWithCoordinates && item.inIssueContext) {
            view.findViewById<TextView>(R.id.spinnerTextView)
                    .setTypeface(view.findViewById<TextView>(R.id.spinnerTextView).typeface, Typeface.BOLD)
        } else {
            view.findViewById<TextView>(R.id.spinnerTextView).setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
        }

        return view
    }
}
