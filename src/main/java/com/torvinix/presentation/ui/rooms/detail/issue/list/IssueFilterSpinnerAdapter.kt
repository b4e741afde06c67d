package com.torvinix.presentation.ui.rooms.detail.issue.list

import android.content.Context
import com.torvinix.presentation.utils.SpinnerAdapter

/**
 * Spinner of issue filters (IssueFilter items): the closed view shows the chosen filter with a
 * drop-down arrow.
 */
class IssueFilterSpinnerAdapter(context: Context) : SpinnerAdapter(context, isDropDownEnabled = true)
