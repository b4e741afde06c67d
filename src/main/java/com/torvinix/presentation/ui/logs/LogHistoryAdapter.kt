/*
 * Binds log entries to rows of a delegate-based list. isForViewType claims LogEntity items,
 * getLayoutId supplies the row layout, and onBind fills the row's views. Only additional data
 * longer than 50 characters is made tappable; tapping passes that text to the showDialog callback.
 */
package com.torvinix.presentation.ui.logs

import androidx.core.view.isVisible
import com.torvinix.domain.entity.logs.LogEntity
import com.torvinix.domain.even
import com.torvinix.presentation.R
import com.torvinix.presentation.extension.getColor
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import kotlinx.android.synthetic.main.log_history_item.view.*
import java.text.SimpleDateFormat
import java.util.Locale

class LogHistoryAdapter(
    private val showDialog: (String) -> Unit
) : DelegateAdapter<LogEntity>() {

    /**
     * Created once per adapter and reused on every bind; the pattern ends with a trailing space.
     */
    private val timeFormat = SimpleDateFormat("d MMM yyyy HH:mm ", Locale.getDefault())

    override fun isForViewType(items: List<Any?>, position: Int): Boolean =
        items[position] is LogEntity

    override fun getLayoutId(): Int = R.layout.log_history_item

    override fun onBind(item: LogEntity, holder: DelegateViewHolder) {
        holder.itemView.apply {
            dateTime.text = timeFormat.format(item.date.time)
            operation.text = item.operation
            // The icon depends only on resultBool, so it is set even when an empty result hides
            // the view.
            val resultIcon = if (item.resultBool)
                R.drawable.ic_success else R.drawable.ic_unsuccess
            result.setCompoundDrawablesWithIntrinsicBounds(resultIcon, 0, 0, 0)
            result.isVisible = item.result.isNotEmpty()
            result.text = item.result
            subject.text = item.accessSubject
            incorrectPwd.text = item.incorrectPassword
            // Both branches set a color so that a recycled row never keeps the background of its
            // previous position.
            if (holder.adapterPosition.even) {
                setBackgroundColor(getColor(R.color.secondTableViewColor))
            } else {
                setBackgroundColor(getColor(R.color.transparent))
            }
            moreInfo.text = item.additionalData

            // Long additional data is highlighted and opens in a dialog on tap
            if (item.additionalData.length > 50) {
                moreInfo.setTextColor(getColor(R.color.colorAccent))
                moreInfo.setOnClickListener {
                    showDialog(item.additionalData)
                }
            } else{
                // The color and listener are reset because a recycled view may still hold the
                // state of an earlier long item. A 50-character string lands here; a 51-character
                // string takes the branch above.
                moreInfo.setTextColor(getColor(R.color.attributeNameColor))
                moreInfo.setOnClickListener(null)
            }
        }
    }
}
