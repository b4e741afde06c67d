/*
 * Holds the remark screen's state: the loaded list, the selected remark with its unedited copy,
 * and flags from which close and save visibility are derived.
 */
package com.torvinix.domain.entity.rooms.detail.issue.remark

data class RemarkViewState(
    val remarks: List<Remark> = emptyList(),
    val oldRemarkState: Remark? = null,
    val currentRemarkState: Remark? = null,
    val editMode: Boolean = false,
    val loading: Boolean = true
) {

    val notChosenRemark: Boolean
        get() = currentRemarkState == null

    fun isNew(): Boolean {
        // An empty id marks an unsaved remark; no selection gives false.
        return currentRemarkState?.id?.isEmpty() == true
    }

    val showClose: Boolean
        get() {
            return currentRemarkState?.let {
                it != oldRemarkState
            } ?: false
        }

    val showSave: Boolean
        get() {
            return currentRemarkState?.let {
                // Save also needs non-empty text and edit mode, so an unchanged remark never shows
                // it.
                it != oldRemarkState && it.text.isNotEmpty() && editMode
            } ?: false

        }

    fun getIdOfFirstRemark() = remarks.firstOrNull()?.id
    fun getIdOfLastRemark() = remarks.lastOrNull()?.id
}
